/*
 * Response marshaller for SCIM 2.0 replies, using the application/scim+json content type.
 */
package com.valvotra.scim.schema.marshaller;

import com.valvotra.scim.ScimRequestContext;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;

public class ScimResponseMarshallerV2 extends AbstractScimResponseMarshaller {

    public static final String CONTENT_TYPE_V2 = "application/scim+json";

    /**
     * Also returned by ScimErrorMarshallerV2, so V2 error replies share this content type.
     */
    public static final HashMap<String, List<String>> RESPONSE_HEADERS =
            HashMap.of("Content-Type", List.of(CONTENT_TYPE_V2));

    public ScimResponseMarshallerV2(ScimRequestContext scimRequestContext) {
        super(scimRequestContext);
    }

    @Override
    HashMap<String, List<String>> responseHeaders() { return RESPONSE_HEADERS; }

}
