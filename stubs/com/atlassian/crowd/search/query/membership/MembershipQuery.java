// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.search.EntityDescriptor;

/**
 * Direct members (findChildren) or direct parents of the named entity, returning entities of the
 * given type or their names.
 */
public class MembershipQuery<T> {

    private final Class<T> returnType;
    private final boolean findChildren;
    private final EntityDescriptor entityToReturn;
    private final EntityDescriptor entityToMatch;
    private final String entityNameToMatch;

    public MembershipQuery(Class<T> returnType, boolean findChildren, EntityDescriptor entityToReturn,
            EntityDescriptor entityToMatch, String entityNameToMatch) {
        this.returnType = returnType;
        this.findChildren = findChildren;
        this.entityToReturn = entityToReturn;
        this.entityToMatch = entityToMatch;
        this.entityNameToMatch = entityNameToMatch;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    public boolean isFindChildren() {
        return findChildren;
    }

    public EntityDescriptor getEntityToReturn() {
        return entityToReturn;
    }

    public EntityDescriptor getEntityToMatch() {
        return entityToMatch;
    }

    public String getEntityNameToMatch() {
        return entityNameToMatch;
    }
}
