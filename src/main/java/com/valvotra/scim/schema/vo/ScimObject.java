/*
 * Base for SCIM resources: it wraps the shared ScimCommonAttr, forwards its getters, makes
 * subclasses name their resource type, and derives a weak ETag from the subclass hash code.
 */
package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

import io.vavr.control.Option;

import java.time.Instant;
import java.util.Objects;

public abstract class ScimObject {
    protected final ScimCommonAttr commonAttr;

    public ScimObject(ScimCommonAttr commonAttr) {
        this.commonAttr = Objects.requireNonNull(commonAttr);
    }

    public String getId() {
        return commonAttr.getId();
    }

    public Option<String> getExternalId() {
        return commonAttr.getExternalId();
    }

    public Instant getCreated() {
        return commonAttr.getCreated();
    }

    public Instant getLastModified() {
        return commonAttr.getLastModified();
    }

    public String weakEtag() {
        // Printing the hash as unsigned hex keeps negatives positive: hashCode -1 gives
        // W/"ffffffff", and 255 gives W/"ff".
        var version = Integer.toUnsignedString(hashCode(), 16);
        return String.format("W/\"%s\"", version);
    }

    public abstract ScimResource getResourceType();
}
