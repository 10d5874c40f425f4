/*
 * Compares an Instant attribute with a criterion converted by JsonUtils.dateTimeToInstant. It
 * supports equality and ordering in time and rejects the substring operators co, sw and ew.
 */
package com.valvotra.scim.schema.evaluation;

import com.valvotra.scim.util.JsonUtils;

import java.time.Instant;

public class DateTimeEvaluator extends AbstractSimpleTypeEvaluator<Instant> {

    public DateTimeEvaluator(Instant instant) {
        super(instant);
    }

    @Override
    Instant convert(String criteria) {
        return JsonUtils.dateTimeToInstant(criteria);
    }

    @Override
    boolean eq(Instant other) {
        // Instants are equal only when they denote the same point on the time line, so two
        // criteria texts that convert to the same Instant both match.
        return this.attributeValue.equals(other);
    }

    @Override
    boolean co(Instant other) {
        throw new IllegalArgumentException("'co' not supported for dateTime");
    }

    @Override
    boolean sw(Instant other) {
        throw new IllegalArgumentException("'co' not supported for dateTime");
    }

    @Override
    boolean ew(Instant other) {
        throw new IllegalArgumentException("'co' not supported for dateTime");
    }

    @Override
    boolean gt(Instant other) {
        return this.attributeValue.isAfter(other);
    }

    @Override
    boolean lt(Instant other) {
        return this.attributeValue.isBefore(other);
    }

    @Override
    boolean ge(Instant other) {
        // The inclusive bound combines isAfter with equals because Instant has no single
        // greater-or-equal test; le does the same with isBefore.
        return this.attributeValue.isAfter(other) || other.equals(this.attributeValue);
    }

    @Override
    boolean le(Instant other) {
        return this.attributeValue.isBefore(other) || other.equals(this.attributeValue);
    }
}
