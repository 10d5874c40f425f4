/*
 * Wraps an integer JSON value so that filter expressions can compare it, handing each operator and
 * criteria string to IntegerEvaluator; mutations go to the parent as in JsonValueContext.
 */
package com.valvotra.scim.schema.evaluation.json;

import com.valvotra.scim.schema.evaluation.IntegerEvaluator;

import io.vavr.control.Option;

public class JsonIntegerContext extends JsonValueContext<Integer>  {

    public JsonIntegerContext(JsonElementContext parent, Option<String> maybeKey, Integer value) {
        super(parent, maybeKey, value);
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean evaluate(String operator, String criteria) {
        return new IntegerEvaluator(value).evaluate(operator, criteria);
    }

}
