// Stand-in for the Atlassian host's API (SAL): only what the plug-in calls.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {

    /**
     * Runs the callback in one transaction and returns its result.
     */
    <T> T execute(TransactionCallback<T> action);
}
