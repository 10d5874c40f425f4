// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.exception;

public class DirectoryCurrentlySynchronisingException extends CrowdException {

    public DirectoryCurrentlySynchronisingException(String message) {
        super(message);
    }
}
