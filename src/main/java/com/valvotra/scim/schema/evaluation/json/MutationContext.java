package com.valvotra.scim.schema.evaluation.json;

import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.control.Validation;

/**
 * A node in a JSON document being modified: an object, an array or a primitive. Mutations report
 * failures as a ValidationError instead of throwing, so callers can collect them.
 */
public interface MutationContext {

    /**
     * Get the value from this context
     * @return the value (JSON object, JSON Array or JSON primitive)
     */
    Object getValue();

    /**
     * Add the value to this context if possible.
     * Scalar values at the end of a path will yield a {@link #replace(Object)}
     */
    Validation<ValidationError, Void> addValue(Object value);

    /**
     * Replace the value at this context
     */
    Validation<ValidationError, Void> replace(Object newValue);

    /**
     * Remove the value at this context
     */
    Validation<ValidationError, Void> remove();

    /**
     * Evaluate this context using the operator and criteria
     * @param operator the operator
     * @param criteria the criteria
     * @return true if and only if the evaluation succeeds
     */
    boolean evaluate(String operator, String criteria);
}
