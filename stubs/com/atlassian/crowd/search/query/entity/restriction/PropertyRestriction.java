// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

/**
 * Matches entities whose property matches the value in the given mode.
 */
public class PropertyRestriction<V> implements SearchRestriction {

    private final Property<V> property;
    private final MatchMode matchMode;
    private final V value;

    public PropertyRestriction(Property<V> property, MatchMode matchMode, V value) {
        this.property = property;
        this.matchMode = matchMode;
        this.value = value;
    }

    public Property<V> getProperty() {
        return property;
    }

    public MatchMode getMatchMode() {
        return matchMode;
    }

    public V getValue() {
        return value;
    }
}
