// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.model.group;

public enum GroupType {
    GROUP, LEGACY_ROLE
}
