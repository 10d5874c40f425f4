/*
 * Response marshaller for SCIM 1.x replies. It sends plain application/json and adds a weak ETag
 * header when a reply carries a single SCIM object.
 */
package com.valvotra.scim.schema.marshaller;

import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.schema.vo.ScimObject;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;

public class ScimResponseMarshallerV1 extends AbstractScimResponseMarshaller {

    public static final String CONTENT_TYPE_V1 = "application/json";

    public static final HashMap<String, List<String>> BASE_HEADERS =
            HashMap.of("Content-Type", List.of(CONTENT_TYPE_V1));

    ScimResponseMarshallerV1(ScimRequestContext requestContext) {
        super(requestContext);
    }

    @Override
    HashMap<String, List<String>> responseHeaders() {
        return BASE_HEADERS;
    }

    @Override
    HashMap<String, List<String>> responseHeaders(ScimObject object) {
        // Vavr's HashMap is persistent: put returns a new map with ETag added and leaves the
        // shared BASE_HEADERS unchanged for later replies.
        return BASE_HEADERS
                .put("ETag", List.of(object.weakEtag()));
    }

}
