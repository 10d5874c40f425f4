// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.embedded.api;

public enum OperationType {
    CREATE_USER, CREATE_GROUP, UPDATE_USER, UPDATE_GROUP, UPDATE_USER_ATTRIBUTE, UPDATE_GROUP_ATTRIBUTE,
    DELETE_USER, DELETE_GROUP
}
