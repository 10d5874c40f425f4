// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.exception;

public class DirectoryInstantiationException extends CrowdException {

    public DirectoryInstantiationException(String message) {
        super(message);
    }
}
