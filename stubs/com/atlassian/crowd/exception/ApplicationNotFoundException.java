// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.exception;

public class ApplicationNotFoundException extends CrowdException {

    public ApplicationNotFoundException(String message) {
        super(message);
    }
}
