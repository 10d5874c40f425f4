/*
 * Read-only view of a Crowd group built from its name and its ksso.scim attributes. The SCIM id
 * and the created and lastModified timestamps are required, and the constructor throws
 * RuntimeException if any of them is missing, while the external id and shadow display name stay
 * optional. A stored shadow display name is what marks a group as a shadow group and supplies its
 * SCIM display name.
 */
package com.valvotra.scim.atlassian.repository;

import com.atlassian.crowd.model.group.Group;

import io.vavr.collection.Map;
import io.vavr.control.Option;

import java.util.Date;

public class GroupDTO {

    private final String groupName;
    private final String id;
    private final Option<String> extId;
    private final Date createdDate;
    private final Date updatedDate;
    private final Option<String> shadowDisplayName;

    public static GroupDTO create(final Group group, final Map<String, String> attributeMap) {
        return new GroupDTO(group.getName(), attributeMap);
    }

    /**
     * Each attribute lookup by key gives an Option, which is none when the key is absent.
     */
    private GroupDTO(final String groupName, final Map<String, String> attributeMap) {
        this.groupName = groupName;
        this.shadowDisplayName = attributeMap.get("ksso.scim.shadow.displayName");
        this.id = attributeMap.get("ksso.scim.id").getOrElseThrow(() -> new RuntimeException("Group " + groupName + " has no ksso.scim.id"));
        this.extId = attributeMap.get("ksso.scim.extId");
        // Timestamps are stored as epoch-millisecond strings; Long.valueOf throws
        // NumberFormatException on text that is not numeric.
        this.createdDate = attributeMap.get("ksso.scim.created")
            .map(Long::valueOf).map(Date::new)
            .getOrElseThrow(() -> new RuntimeException("Group has no created ts: " + getName()));
        this.updatedDate = attributeMap.get("ksso.scim.lastModified")
            .map(Long::valueOf).map(Date::new)
            .getOrElseThrow(() -> new RuntimeException("Group has no updated ts: " + getName()));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return groupName;
    }

    /** The SCIM-facing display name: the stored display name for shadow groups, else the groupName. */
    public String getDisplayName() {
        return shadowDisplayName.getOrElse(groupName);
    }

    public boolean isShadow() {
        return shadowDisplayName.isDefined();
    }

    public Option<String> getExtId() {
        return extId;
    }

    /**
     * Returns a copy, so callers cannot change the stored date.
     */
    public Date getCreatedDate() {
        return new Date(createdDate.getTime());
    }

    public Date getUpdatedDate() {
        return new Date(updatedDate.getTime());
    }

    @Override
    public String toString() {
        return "GroupDTO{" +
            "groupName='" + groupName + '\'' +
            ", id='" + id + '\'' +
            ", extId=" + extId +
            ", createdDate=" + createdDate +
            ", updatedDate=" + updatedDate +
            '}';
    }
}
