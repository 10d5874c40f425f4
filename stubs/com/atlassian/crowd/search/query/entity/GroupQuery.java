// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.search.EntityDescriptor;

public class GroupQuery<T> extends EntityQuery<T> {

    public GroupQuery(Class<T> returnType, GroupType groupType, SearchRestriction searchRestriction, int startIndex,
            int maxResults) {
        super(returnType, EntityDescriptor.group(), searchRestriction, startIndex, maxResults);
    }
}
