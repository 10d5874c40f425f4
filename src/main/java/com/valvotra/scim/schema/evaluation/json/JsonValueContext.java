/*
 * Base of the scalar leaf contexts: it keeps the value, its key and the parent container, and
 * forwards every mutation to that parent, which edits the JSON. The constructor rejects null for
 * any of the three with a NullPointerException.
 */
package com.valvotra.scim.schema.evaluation.json;

import com.atlassian.json.jsonorg.JSONElement;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.control.Option;
import io.vavr.control.Validation;

import java.util.Objects;

abstract class JsonValueContext<V> implements MutationContext, MutationTerminatingContext {
    private final JsonElementContext parent;
    private final Option<String> maybeKey;
    final V value;

    public JsonValueContext(JsonElementContext parentCtx, Option<String> maybeKey, V value) {
        this.parent = Objects.requireNonNull(parentCtx);
        this.maybeKey = Objects.requireNonNull(maybeKey);
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Validation<ValidationError, Void> addValue(Object newValue) {
        return replace(newValue);
    }

    @Override
    public Validation<ValidationError, Void> replace(Object newValue) {
        // A JSON object or array may not replace a scalar; the parent is then never called, and an
        // invalid result is returned.
        if (newValue instanceof JSONElement) {
            return Validation.invalid(new ValidationError(ScimErrorType.INVALID_VALUE, maybeKey + ": value must be a primitive type"));
        }
        // The old value goes with the key so that the parent can find this entry, which matters
        // inside arrays where elements share one key.
        return parent.replaceDescendant(maybeKey, value, newValue);
    }

    @Override
    public Validation<ValidationError, Void> remove() {
        return parent.removeDescendant(maybeKey, value);
    }

}
