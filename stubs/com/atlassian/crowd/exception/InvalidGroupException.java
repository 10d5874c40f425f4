// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.exception;

public class InvalidGroupException extends CrowdException {

    public InvalidGroupException(String message) {
        super(message);
    }
}
