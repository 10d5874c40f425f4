// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.exception;

public class GroupNotFoundException extends CrowdException {

    public GroupNotFoundException(String message) {
        super(message);
    }
}
