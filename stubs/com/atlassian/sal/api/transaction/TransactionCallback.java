// Stand-in for the Atlassian host's API (SAL): only what the plug-in calls.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {

    T doInTransaction();
}
