// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.exception;

public class OperationFailedException extends CrowdException {

    public OperationFailedException(String message) {
        super(message);
    }
}
