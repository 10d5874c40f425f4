// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.model.user;

public interface User extends com.atlassian.crowd.embedded.api.User {

    String getFirstName();

    String getLastName();
}
