/*
 * Compares an Integer attribute with a criterion parsed by Integer.parseInt. It supports equality
 * and numeric ordering, while co, sw and ew throw IllegalArgumentException.
 */
package com.valvotra.scim.schema.evaluation;

public class IntegerEvaluator extends AbstractSimpleTypeEvaluator<Integer> {

    public IntegerEvaluator(Integer attributeValue) {
        super(attributeValue);
    }

    @Override
    Integer convert(String criteria) {
        // Criteria such as "3.5" or "abc" make parseInt throw NumberFormatException before any
        // operator runs.
        return Integer.parseInt(criteria);
    }

    @Override
    boolean eq(Integer other) {
        return other.equals(this.attributeValue);
    }

    @Override
    boolean co(Integer other) {
        throw new IllegalArgumentException("'co' not supported for integer");
    }

    @Override
    boolean sw(Integer other) {
        throw new IllegalArgumentException("'co' not supported for integer");
    }

    @Override
    boolean ew(Integer other) {
        throw new IllegalArgumentException("'co' not supported for integer");
    }

    @Override
    boolean gt(Integer other) {
        // Both sides are unboxed for the comparison. Example: attribute 5 with criteria "3" gives
        // gt true and le false.
        return this.attributeValue > other;
    }

    @Override
    boolean lt(Integer other) {
        return this.attributeValue < other;

    }

    @Override
    boolean ge(Integer other) {
        return this.attributeValue >= other;

    }

    @Override
    boolean le(Integer other) {
        return this.attributeValue <= other;
    }

}
