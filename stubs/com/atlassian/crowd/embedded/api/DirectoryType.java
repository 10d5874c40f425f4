// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.embedded.api;

public enum DirectoryType {
    INTERNAL, CONNECTOR, DELEGATING
}
