// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.search.query.entity.restriction;

public class PropertyUtils {

    public static Property<String> ofTypeString(String name) {
        return new Property<>(name, String.class);
    }
}
