// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.model.group;

import com.atlassian.crowd.embedded.api.Attributes;

public interface GroupWithAttributes extends Group, Attributes {
}
