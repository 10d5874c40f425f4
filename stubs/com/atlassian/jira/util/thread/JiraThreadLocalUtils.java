// Stand-in for the Atlassian host's API (Jira): only what the plug-in calls.
package com.atlassian.jira.util.thread;

/**
 * Sets up and clears Jira's per-thread state around work on a thread Jira did not start; this
 * stand-in host keeps no such state.
 */
public class JiraThreadLocalUtils {

    public static void preCall() {
    }

    public static void postCall() {
    }
}
