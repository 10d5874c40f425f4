/*
 * Compares a String attribute with a criterion that is used as given, and supports every operator.
 * The caseSensitive flag, fixed at construction, makes each check use either the exact or the
 * ignore-case variant from StringUtils.
 */
package com.valvotra.scim.schema.evaluation;

import org.apache.commons.lang3.StringUtils;

public class StringEvaluator extends AbstractSimpleTypeEvaluator<String> {

    /**
     * Decides for co, sw, ew, eq and every ordering operator whether letter case must match.
     */
    private final boolean caseSensitive;

    public StringEvaluator(String attributeValue, boolean caseSensitive) {
        super(attributeValue);
        this.caseSensitive = caseSensitive;
    }

    @Override
    String convert(String criteria) {
        return criteria;
    }

    @Override
    boolean eq(String other) {
        return compare(other) == 0;
    }

    @Override
    boolean co(String other) {
        return caseSensitive ?
            StringUtils.contains(attributeValue, other) :
            StringUtils.containsIgnoreCase(attributeValue, other);
    }

    @Override
    boolean sw(String other) {
        // Example: attribute "Admin" with criteria "ad" gives true when case is ignored and false
        // when it is not.
        return caseSensitive ?
            StringUtils.startsWith(attributeValue, other) :
            StringUtils.startsWithIgnoreCase(attributeValue, other);
    }

    @Override
    boolean ew(String other) {
        return caseSensitive ?
            StringUtils.endsWith(attributeValue, other) :
            StringUtils.endsWithIgnoreCase(attributeValue, other);
    }

    @Override
    boolean gt(String other) {
        return compare(other) > 0;
    }

    @Override
    boolean lt(String other) {
        return compare(other) < 0;
    }

    @Override
    boolean ge(String other) {
        int v = compare(other);
        return v > 0 || v == 0;
    }

    @Override
    boolean le(String other) {
        int v = compare(other);
        return v < 0 || v == 0;
    }

    /**
     * Lexicographic comparison shared by eq, gt, lt, ge and le, so all five follow the same case
     * rule; only the sign of the result is used.
     */
    private int compare(String criteria) {
        return caseSensitive ?
            StringUtils.compare(this.attributeValue, criteria) :
            StringUtils.compareIgnoreCase(this.attributeValue, criteria);
    }
}
