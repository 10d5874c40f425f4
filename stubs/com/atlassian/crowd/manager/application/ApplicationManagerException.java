// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.manager.application;

import com.atlassian.crowd.exception.CrowdException;

public class ApplicationManagerException extends CrowdException {

    public ApplicationManagerException(String message) {
        super(message);
    }
}
