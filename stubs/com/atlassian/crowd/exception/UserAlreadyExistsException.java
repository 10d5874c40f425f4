// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.exception;

public class UserAlreadyExistsException extends CrowdException {

    public UserAlreadyExistsException(String message) {
        super(message);
    }
}
