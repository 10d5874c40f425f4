// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.embedded.api;

/**
 * A condition of a search; the host applies it.
 */
public interface SearchRestriction {
}
