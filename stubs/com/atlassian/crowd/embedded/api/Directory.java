// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.embedded.api;

import java.util.Map;
import java.util.Set;

public interface Directory {

    Long getId();

    String getName();

    DirectoryType getType();

    String getImplementationClass();

    Map<String, String> getAttributes();

    Set<OperationType> getAllowedOperations();
}
