// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends CrowdException {

    public DirectoryNotFoundException(String message) {
        super(message);
    }
}
