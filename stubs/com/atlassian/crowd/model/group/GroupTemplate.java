// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.model.group;

/**
 * A mutable group, passed to the directory manager to add one.
 */
public class GroupTemplate implements Group {

    private final String name;
    private final long directoryId;
    private final GroupType type;

    public GroupTemplate(String name, long directoryId, GroupType type) {
        this.name = name;
        this.directoryId = directoryId;
        this.type = type;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public GroupType getType() {
        return type;
    }
}
