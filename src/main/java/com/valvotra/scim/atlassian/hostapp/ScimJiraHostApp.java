/*
 * Adapts the shared SCIM directory logic to Jira with application directory mappings turned off,
 * so adding, resetting and removing directories change only the directories themselves. User and
 * group searches are wrapped in Jira's thread-local setup and teardown calls, and the
 * directory-changing methods run unchanged.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.sal.api.ApplicationProperties;

import java.util.List;

public class ScimJiraHostApp extends DefaultScimHostApp {
    public ScimJiraHostApp(DirectoryManager directoryManager,
                         ApplicationManager applicationManager,
                         ApplicationProperties applicationProperties) {
        // False means no mapping to the crowd-embedded application is created, updated or removed.
        super(directoryManager, applicationManager, false, applicationProperties);
    }

    @Override
    public <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException {
        // Thread-local state is prepared before the directory manager search and cleared in
        // finally, so cleanup also runs when the search throws DirectoryNotFoundException or
        // OperationFailedException.
        JiraThreadLocalUtils.preCall();
        try {
            return super.searchUsers(directoryId, query);
        } finally {
            JiraThreadLocalUtils.postCall();
        }
    }

    @Override
    public <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException {
        // Uses the same setup and teardown pairing as the user search, and the finally block
        // ensures postCall also runs on failure.
        JiraThreadLocalUtils.preCall();
        try {
            return super.searchGroups(directoryId, query);
        } finally {
            JiraThreadLocalUtils.postCall();
        }
    }

}
