/*
 * Exposes an Instant JSON value to filters and hands each operator and criterion to a new
 * DateTimeEvaluator over the inherited value, so eq and the ordering operators work, while co, sw
 * and ew throw.
 */
package com.valvotra.scim.schema.evaluation.json;

import com.valvotra.scim.schema.evaluation.DateTimeEvaluator;

import io.vavr.control.Option;

import java.time.Instant;

public class JsonDateTimeContext extends JsonValueContext<Instant> {

    public JsonDateTimeContext(JsonElementContext parent, Option<String> maybeKey, Instant value) {
        super(parent, maybeKey, value);
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean evaluate(String operator, String criteria) {
        return new DateTimeEvaluator(value).evaluate(operator, criteria);
    }
}
