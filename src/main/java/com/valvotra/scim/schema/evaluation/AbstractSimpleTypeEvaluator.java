/*
 * Evaluates one filter comparison against a single typed attribute value. evaluate lower-cases the
 * operator, lets the subclass turn the criteria string into T through convert, then calls the
 * matching comparison hook. Subclasses supply the conversion and the comparisons, while ne is the
 * negation of eq and pr only checks that a value is held.
 */
package com.valvotra.scim.schema.evaluation;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSimpleTypeEvaluator<T> implements OperatorEvaluator {

    protected final T attributeValue;

    public AbstractSimpleTypeEvaluator(T attributeValue) {
         this.attributeValue = attributeValue;
    }


    @Override
    public final boolean evaluate(String operator, String criteria) {
        String op = StringUtils.lowerCase(operator);
        // Conversion runs before the operator is looked at, so criteria that fail to convert throw
        // even for pr or for an unknown operator.
        T converted = convert(criteria);

        return switch (op) {
            case "eq" -> eq(converted);
            case "co" -> co(converted);
            case "sw" -> sw(converted);
            case "ew" -> ew(converted);
            case "gt" -> gt(converted);
            case "lt" -> lt(converted);
            case "ge" -> ge(converted);
            case "le" -> le(converted);
            case "ne" -> ne(converted);
            case "pr" -> pr();
            default -> throw new IllegalArgumentException("Invalid operator " + operator);
        };

    }

    abstract T convert(String criteria);

    abstract boolean eq(T other);
    abstract boolean co(T other);
    abstract boolean sw(T other);
    abstract boolean ew(T other);
    abstract boolean gt(T other);
    abstract boolean lt(T other);
    abstract boolean ge(T other);
    abstract boolean le(T other);
    final boolean ne(T other) {
        return !eq(other);
    }

    @Override
    public boolean pr() {
        return attributeValue != null;
    }

}
