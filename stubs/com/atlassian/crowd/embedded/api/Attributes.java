// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.embedded.api;

import java.util.Set;

public interface Attributes {

    Set<String> getKeys();

    /**
     * The first value of the attribute, or null.
     */
    String getValue(String key);
}
