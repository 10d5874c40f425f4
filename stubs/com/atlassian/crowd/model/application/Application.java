// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.model.application;

public interface Application {

    String getName();
}
