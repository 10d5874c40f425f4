/*
 * Builds error responses from an SPI error, a status with detail text, or a list of validation
 * errors. Each form gets its JSON body from the subclass's errorJson and its headers from
 * responseHeaders, so a subclass supplies only the version-specific format.
 */
package com.valvotra.scim.schema.marshaller;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.ScimResponseCode;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.spi.SpiError;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;

public abstract class AbstractErrorMarshaller implements ScimErrorMarshaller {

    abstract HashMap<String, List<String>> responseHeaders();

    abstract JSONObject errorJson(ScimResponseCode responseCode, Option<ScimErrorType> scimType, String detail);

    abstract JSONObject errorJson(ScimResponseCode responseCode, Seq<ValidationError> errors);

    @Override
    public ScimResponse errorResponse(SpiError spiError) {
        // The SPI error's code serves both as the HTTP status and in the body, its SCIM error type
        // is passed through, and its toString output becomes the detail text.
        JSONObject jsonError = errorJson(spiError.getCode(), spiError.getScimType(), spiError.toString());
        return new ScimResponse(spiError.getCode(), jsonError, responseHeaders());
    }

    @Override
    public ScimResponse errorResponse(ScimResponseCode responseCode, String detail) {
        // A bare status and detail carry no SCIM error type, so none is passed.
        JSONObject jsonError = errorJson(responseCode, Option.none(), detail);
        return new ScimResponse(responseCode, jsonError, responseHeaders());
    }

    @Override
    public ScimResponse errorResponse(ScimResponseCode responseCode, Seq<ValidationError> errors) {
        JSONObject jsonError = errorJson(responseCode, errors);
        return new ScimResponse(responseCode, jsonError, responseHeaders());
    }
}
