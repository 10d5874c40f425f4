/*
 * Exposes a primitive boolean JSON value to filters and hands each comparison to a
 * BooleanEvaluator built from that value, so only eq, ne and pr give results.
 */
package com.valvotra.scim.schema.evaluation.json;

import com.valvotra.scim.schema.evaluation.BooleanEvaluator;

import io.vavr.control.Option;

public class JsonBooleanContext extends JsonValueContext<Boolean> {

    private final boolean value;

    public JsonBooleanContext(JsonElementContext parent, Option<String> maybeKey, boolean value) {
        super(parent, maybeKey, value);
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean evaluate(String operator, String criteria) {
        // pr is always true here, since a primitive boolean never boxes to null.
        return new BooleanEvaluator(value).evaluate(operator, criteria);
    }
}
