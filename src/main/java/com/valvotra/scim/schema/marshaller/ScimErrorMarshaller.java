/*
 * Declares how errors become SCIM responses: from an SPI error, from a status with detail text, or
 * from a status with a list of validation errors.
 */
package com.valvotra.scim.schema.marshaller;

import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.ScimResponseCode;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.spi.SpiError;

import io.vavr.collection.Seq;

/**
 * SCIM error response marshaller interface.
 *
 */
public interface ScimErrorMarshaller {

    ScimResponse errorResponse(SpiError spiError);
    ScimResponse errorResponse(ScimResponseCode responseCode, String detail);
    ScimResponse errorResponse(ScimResponseCode responseCode, Seq<ValidationError> errors);
}
