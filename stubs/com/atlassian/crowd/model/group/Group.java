// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.model.group;

public interface Group {

    long getDirectoryId();

    String getName();

    GroupType getType();
}
