// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.directory;

/**
 * Named as the implementation class of internal directories.
 */
public class InternalDirectory {
}
