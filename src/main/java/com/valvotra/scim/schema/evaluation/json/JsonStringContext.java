/*
 * Wraps a string JSON value for filter evaluation, passing the value and the case-sensitivity flag
 * to StringEvaluator; mutations go to the parent.
 */
package com.valvotra.scim.schema.evaluation.json;

import com.valvotra.scim.schema.evaluation.StringEvaluator;

import io.vavr.control.Option;

public class JsonStringContext extends JsonValueContext<String>  {
    /**
     * toMutationContext passes false, so strings it builds compare without regard to case.
     */
    private final boolean caseSensitive;

    public JsonStringContext(JsonElementContext parent, Option<String> maybeKey, boolean caseSensitive, String value) {
        super(parent, maybeKey, value);
        this.caseSensitive = caseSensitive;
    }

    @Override
    public boolean evaluate(String operator, String criteria) {
        return new StringEvaluator(value, caseSensitive).evaluate(operator, criteria);
    }

}
