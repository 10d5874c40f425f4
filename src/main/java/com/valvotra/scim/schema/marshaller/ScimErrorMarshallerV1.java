/*
 * Formats errors in the V1 shape: an Errors array whose entries each carry a description and the
 * HTTP status code as a string, sent with the V1 response headers.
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

public class ScimErrorMarshallerV1 extends AbstractErrorMarshaller {

    @Override
    HashMap<String, List<String>> responseHeaders() {
        return ScimResponseMarshallerV1.BASE_HEADERS;
    }

    @Override
    JSONObject errorJson(ScimResponseCode code, Option<ScimErrorType> scimType, String detail) {
        // A single Errors entry holds the detail text, and the status becomes a string code, so
        // status 400 gives "400"; the scimType argument does not appear in this body.
        return new JSONObject().put("Errors", new JSONArray().put(
            new JSONObject().put("description", detail).put(
                "code", String.valueOf(code.intValue()))));
    }

    @Override
    JSONObject errorJson(ScimResponseCode code, Seq<ValidationError> validationErrors) {
        // Each validation error gets its own entry with the same status code, and an empty
        // sequence gives an empty Errors array.
        return new JSONObject().put("Errors", validationErrors.map(
            ve -> new JSONObject().put("description", ve.getDescription()).put(
                "code", String.valueOf(code.intValue())))
            .foldLeft(new JSONArray(), JSONArray::put));
    }
}
