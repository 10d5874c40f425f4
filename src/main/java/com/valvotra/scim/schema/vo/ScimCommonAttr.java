/*
 * Holds the attributes every SCIM resource shares: its id, an optional external id, and creation
 * and last-modified instants. The value is immutable and refuses null in all four fields, so an
 * absent external id must be passed as Option.none(). Equality and hashing cover all four fields,
 * so a changed timestamp alone makes two values differ.
 */
package com.valvotra.scim.schema.vo;

import io.vavr.control.Option;

import java.time.Instant;
import java.util.Objects;

public class ScimCommonAttr {

    private final String id;
    private final Option<String> externalId;
    private final Instant lastModified;
    private final Instant created;

    /**
     * Each argument goes through requireNonNull, so a null throws NullPointerException at
     * construction rather than later in equals or hashCode.
     */
    public ScimCommonAttr(String id, Option<String> externalId,
            Instant created, Instant lastModified) {
        this.id = Objects.requireNonNull(id);
        this.externalId = Objects.requireNonNull(externalId);
        this.lastModified = Objects.requireNonNull(lastModified);
        this.created = Objects.requireNonNull(created);
    }

    public Instant getCreated() {
        return created;
    }
    public Instant getLastModified() {
        return lastModified;
    }

    public String getId() {
        return id;
    }
    public Option<String> getExternalId() {
        return externalId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScimCommonAttr that = (ScimCommonAttr) o;
        return id.equals(that.id) &&
                Objects.equals(externalId, that.externalId) &&
                lastModified.equals(that.lastModified) &&
                created.equals(that.created);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, externalId, lastModified, created);
    }

    @Override
    public String toString() {
        return "ScimCommonAttr{" +
                "id='" + id + '\'' +
                ", externalId='" + externalId + '\'' +
                ", lastModified=" + lastModified +
                ", created=" + created +
                '}';
    }
}
