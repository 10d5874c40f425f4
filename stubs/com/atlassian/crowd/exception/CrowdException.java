// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.exception;

/**
 * Base of the checked Crowd exceptions.
 */
public class CrowdException extends Exception {

    public CrowdException(String message) {
        super(message);
    }
}
