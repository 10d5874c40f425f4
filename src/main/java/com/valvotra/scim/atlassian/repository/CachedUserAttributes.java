/*
 * Holds a user's SCIM id, external id, manager id and user type together with created, updated and
 * cached timestamps. It converts to and from a string-keyed map: getAsMap writes each date as
 * epoch milliseconds and each empty optional as null, and the map constructor reverses both steps,
 * so a map from getAsMap rebuilds the same values. Instances are ordered by cachedDate.
 */
package com.valvotra.scim.atlassian.repository;

import io.vavr.control.Option;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class CachedUserAttributes implements Comparable, Serializable {

    private final Date createdDate;
    private final Date updatedDate;
    private final Date cachedDate;
    private final Option<String> managerId;
    private final Option<String> userType;
    private final String scimId;
    private final Option<String> scimExtId;

    public CachedUserAttributes(final String scimId, final Option<String> scimExtId, final Date createdDate, final Date updatedDate, final Date cachedDate, final Option<String> managerId, final Option<String> userType) {
        this.scimId = scimId;
        this.scimExtId = scimExtId;
        this.createdDate = createdDate;
        this.updatedDate = updatedDate;
        this.cachedDate = cachedDate;
        this.managerId = managerId;
        this.userType = userType;
    }

    /**
     * Expects the keys that getAsMap writes. The three date keys must hold Long values, while a
     * missing or null scimExtId, managerId or userType becomes none.
     */
    public CachedUserAttributes(final Map<String, Object> map) {
        this.scimId = (String) map.get("scimId");
        this.scimExtId = Option.of((String)map.get("scimExtId"));
        this.createdDate = new Date((Long) map.get("createdDate"));
        this.updatedDate = new Date((Long) map.get("updatedDate"));
        this.cachedDate = new Date((Long) map.get("cachedDate"));
        this.managerId = Option.of((String) map.get("managerId"));
        this.userType = Option.of((String) map.get("userType"));
    }

    public Map<String, Object> getAsMap() {
        // LinkedHashMap keeps the keys in the order they are put.
        final Map<String, Object> map = new LinkedHashMap<>();

        map.put("scimId", this.scimId);
        // An empty scimExtId, managerId or userType is written as null and reads back as none.
        map.put("scimExtId", this.scimExtId.getOrNull());
        map.put("managerId", this.managerId.getOrNull());
        map.put("userType", this.userType.getOrNull());
        map.put("createdDate", this.createdDate.getTime());
        map.put("updatedDate", this.updatedDate.getTime());
        map.put("cachedDate", this.cachedDate.getTime());

        return map;
    }

    public Date getCachedDate() {
        return cachedDate;
    }

    /**
     * Orders by cachedDate, oldest first; any object that is not a CachedUserAttributes compares
     * as equal (0).
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof CachedUserAttributes) {
            return this.cachedDate.compareTo(((CachedUserAttributes) o).getCachedDate());
        } else {
            return 0;
        }
    }

    public Option<String> getScimExtId() {
        return scimExtId;
    }

    public String getScimId() {
        return scimId;
    }

    public Date getCreatedDate() { return createdDate; }

    public Date getUpdatedDate() { return updatedDate; }

    public Option<String> getManagerId() {
        return managerId;
    }

    public Option<String> getUserType() {
        return userType;
    }
}
