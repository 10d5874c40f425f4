// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.exception;

public class UserNotFoundException extends CrowdException {

    public UserNotFoundException(String message) {
        super(message);
    }
}
