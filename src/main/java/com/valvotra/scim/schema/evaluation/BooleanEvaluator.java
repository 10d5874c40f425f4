/*
 * Compares a Boolean attribute with a filter criterion. Only eq, ne and pr give a result, and
 * every ordering or substring operator throws IllegalArgumentException.
 */
package com.valvotra.scim.schema.evaluation;

public class BooleanEvaluator extends AbstractSimpleTypeEvaluator<Boolean> {

    public BooleanEvaluator(Boolean attributeValue) {
        super(attributeValue);
    }

    @Override
    Boolean convert(String criteria) {
        // Boolean.valueOf ignores case and never fails: "TRUE" becomes true, while any other text,
        // such as "yes", and null become false.
        return Boolean.valueOf(criteria);
    }

    @Override
    boolean eq(Boolean other) {
        // Example: attribute true with criteria "false" gives false here, so ne, through the base
        // class, gives true.
        return this.attributeValue.equals(other);
    }

    @Override
    boolean co(Boolean other) {
        throw new IllegalArgumentException("'co' not supported for boolean");
    }

    @Override
    boolean sw(Boolean other) {
        throw new IllegalArgumentException("'co' not supported for boolean");
    }

    @Override
    boolean ew(Boolean other) {
        throw new IllegalArgumentException("'co' not supported for boolean");
    }

    @Override
    boolean gt(Boolean other) {
        throw new IllegalArgumentException("'co' not supported for boolean");
    }

    @Override
    boolean lt(Boolean other) {
        throw new IllegalArgumentException("'co' not supported for boolean");
    }

    @Override
    boolean ge(Boolean other) {
        throw new IllegalArgumentException("'co' not supported for boolean");
    }

    @Override
    boolean le(Boolean other) {
        throw new IllegalArgumentException("'co' not supported for boolean");
    }

}
