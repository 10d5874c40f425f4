// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.search.query.entity.restriction;

/**
 * A searchable property: an entity field such as "name", or an attribute key.
 */
public class Property<V> {

    private final String propertyName;
    private final Class<V> propertyType;

    public Property(String propertyName, Class<V> propertyType) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Class<V> getPropertyType() {
        return propertyType;
    }
}
