/*
 * Builds the JSON body of a SCIM 2.0 error reply: a schemas array holding the error message URN,
 * the status as a string, a detail text and, when one is known, a scimType. One errorJson overload
 * takes the status, an optional error type and a description. The other takes a sequence of
 * validation errors. Headers reuse the V2 response marshaller's map, so errors and normal V2
 * replies carry the same content type.
 */
package com.valvotra.scim.schema.marshaller;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.ScimResponseCode;
import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;

public class ScimErrorMarshallerV2 extends AbstractErrorMarshaller implements ScimErrorMarshaller {

    @Override
    HashMap<String, List<String>> responseHeaders() {
        return ScimResponseMarshallerV2.RESPONSE_HEADERS;
    }

    @Override
    JSONObject errorJson(ScimResponseCode statusCode, Option<ScimErrorType> errorType, String description) {
        // The status is written as the code's string form, not as a JSON number.
        final String status = statusCode.stringValue();

        JSONObject json = new JSONObject()
                .put("schemas", new JSONArray().put("urn:ietf:params:scim:api:messages:2.0:Error"))
                .put("status", status)
                .put("detail", description);

        // peek runs only when an error type is present, so with no type the scimType key is left
        // out entirely rather than written empty.
        errorType.peek(t -> { json.put("scimType", t.stringValue()); });

        return json;
    }

    // Only the first validation error is reported
    @Override
    JSONObject errorJson(ScimResponseCode statusCode, Seq<ValidationError> errorDetails) {
        // head throws on an empty sequence, so this overload needs at least one validation error.
        ValidationError error = errorDetails.head();

        return new JSONObject()
                .put("schemas", new JSONArray().put("urn:ietf:params:scim:api:messages:2.0:Error"))
                .put("status", statusCode.stringValue())
                .put("detail", error.getDescription())
                .put("scimType", error.getErrorType().stringValue());
    }
}
