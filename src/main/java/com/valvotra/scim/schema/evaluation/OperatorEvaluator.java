package com.valvotra.scim.schema.evaluation;

/**
 * For all attribute values of all types, evaluate various operators against given criteria
 *
 */
public interface OperatorEvaluator {

    /**
     * Applies a filter operator such as "eq" or "sw" to this attribute value, with the criteria as
     * the operand.
     */
    boolean evaluate(String operator, String criteria);

    /**
     * Presence test. It takes no criteria.
     */
    boolean pr();
}
