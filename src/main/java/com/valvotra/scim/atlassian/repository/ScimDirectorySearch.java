/*
 * Runs SCIM user and group searches against one Crowd directory. Each search turns the request
 * into a restriction through QueryTransformer and throws AtlassianUserRepositoryException with
 * UNSUPPORTED_FILTER when the filter cannot be translated. It then fetches every match through the
 * host app and cuts out the requested page in memory. Group searches retry with the shadow
 * display-name query when the plain name search finds nothing.
 */
package com.valvotra.scim.atlassian.repository;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.GroupQuery;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.valvotra.scim.SearchResult;
import com.valvotra.scim.atlassian.hostapp.ScimHostApp;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.spi.SpiError;

import io.vavr.collection.Stream;

import java.util.List;

public class ScimDirectorySearch {

    private final DirectoryManager directoryManager;

    private final Directory directory;

    private final QueryTransformer queryTransformer;

    private final ScimHostApp scimHostApp;

    public ScimDirectorySearch(
        final DirectoryManager directoryManager,
        final Directory directory,
        final ScimHostApp scimHostApp
    ) {
        this.directoryManager = directoryManager;
        this.directory = directory;
        this.queryTransformer = new QueryTransformer();
        this.scimHostApp = scimHostApp;
    }

    public SearchResult<Group> searchGroups(SearchRequest req) throws DirectoryNotFoundException, OperationFailedException {
        final EntityQuery<String> baseQuery = queryTransformer
            .groupNameQuery(req)
            .getOrElseThrow(() -> new AtlassianUserRepositoryException(
                SpiError.UNSUPPORTED_FILTER,
                "Cannot handle group filter/attribute, please contact support and include the filter string"
            ));

        // Only the restriction is reused from the transformer. Every match is fetched, so that
        // paginate can count them before it takes the page.
        final EntityQuery<Group> entityQuery = new GroupQuery<>(Group.class, GroupType.GROUP, baseQuery.getSearchRestriction(), 0, EntityQuery.ALL_RESULTS);

        List<Group> internalDirectoryGroups = scimHostApp.searchGroups(directory.getId(), entityQuery);

        // The shadow lookup runs only when the name search found nothing. For example, displayName
        // eq "Sales" first looks for a group named Sales, and only if none exists does it match
        // groups whose stored shadow display name is Sales. A filter with no displayName term
        // keeps the empty result.
        if (internalDirectoryGroups.isEmpty()) {
            // check if there's a query for shadow groups
            final var shadowQuery = queryTransformer.shadowGroupNameQuery(req);
            if (shadowQuery.isDefined()) {
                // As with the name query, only the restriction is reused, and every match is
                // fetched from index 0.
                final EntityQuery<Group> shadowGroupQuery = new GroupQuery<>(
                    Group.class, GroupType.GROUP, shadowQuery.get().getSearchRestriction(), 0, EntityQuery.ALL_RESULTS
                );
                internalDirectoryGroups = scimHostApp.searchGroups(directory.getId(), shadowGroupQuery);
            }
        }

        return paginate(internalDirectoryGroups, req);
    }

    public SearchResult<User> searchUsers(final SearchRequest req) throws DirectoryNotFoundException, OperationFailedException {
        final EntityQuery<User> baseQuery = queryTransformer
            .userQuery(req)
            .getOrElseThrow(() -> new AtlassianUserRepositoryException(
                SpiError.UNSUPPORTED_FILTER,
                "SPI cannot handle this user filter, please contact support"
            ));

        // The start of 0 and ALL_RESULTS replace the transformer's offset and limit, so paginate
        // gets every match and can count it.
        final EntityQuery<User> entityQuery = new UserQuery<>(User.class, baseQuery.getSearchRestriction(), 0, EntityQuery.ALL_RESULTS);
        List<User> users = scimHostApp.searchUsers(directory.getId(), entityQuery);

        return paginate(users, req);
    }

    private <T> SearchResult<T> paginate(final List<T> items, final SearchRequest req) {
        // Every match in the directory counts, not just the page (RFC 7644, section 3.4.2).
        int totalResults = items.size();
        if (isTooMany(totalResults)) {
            throw new AtlassianUserRepositoryException(
                SpiError.TOO_MANY_RESULTS,
                "Too many resources matching query"
            );
        }
        // The page is count matches from the 1-based startIndex; with count 0 it is empty.
        io.vavr.collection.List<T> page = Stream.ofAll(items).drop(req.getStartIndex() - 1).take(req.getCount()).toList();
        // The result echoes the requested startIndex and the full match count. For example, 25
        // matches with startIndex 11 and count 10 drop 10 items and take 10, which gives matches
        // 11 to 20 with totalResults 25.
        return new SearchResult<>(page, req.getStartIndex(), totalResults);
    }

    /**
     * Hook for limiting the number of users or groups returned from the SCIM
     * endpoint; currently never limits.
     */
    private boolean isTooMany(final int totalResults) {
        return false;
    }
}
