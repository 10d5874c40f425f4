// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

public class QueryBuilder {

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<>(returnType, entity);
    }

    public static class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;

        PartialEntityQuery(Class<T> returnType, EntityDescriptor entity) {
            this.returnType = returnType;
            this.entity = entity;
        }

        public PartialEntityQueryWithRestriction<T> with(SearchRestriction restriction) {
            return new PartialEntityQueryWithRestriction<>(returnType, entity, restriction, 0);
        }

        /**
         * Members of the entity named next.
         */
        public PartialMembershipQuery<T> childrenOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(returnType, true, entity, entityToMatch);
        }

        /**
         * Groups the entity named next is a member of.
         */
        public PartialMembershipQuery<T> parentsOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQuery<>(returnType, false, entity, entityToMatch);
        }
    }

    public static class PartialEntityQueryWithRestriction<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private final SearchRestriction restriction;
        private final int startIndex;

        PartialEntityQueryWithRestriction(Class<T> returnType, EntityDescriptor entity, SearchRestriction restriction,
                int startIndex) {
            this.returnType = returnType;
            this.entity = entity;
            this.restriction = restriction;
            this.startIndex = startIndex;
        }

        public PartialEntityQueryWithRestriction<T> startingAt(int index) {
            return new PartialEntityQueryWithRestriction<>(returnType, entity, restriction, index);
        }

        /**
         * This always gives a plain EntityQuery; Crowd's builder gives a UserQuery or GroupQuery,
         * according to the entity.
         */
        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(returnType, entity, restriction, startIndex, maxResults);
        }
    }

    public static class PartialMembershipQuery<T> {
        private final Class<T> returnType;
        private final boolean findChildren;
        private final EntityDescriptor entityToReturn;
        private final EntityDescriptor entityToMatch;

        PartialMembershipQuery(Class<T> returnType, boolean findChildren, EntityDescriptor entityToReturn,
                EntityDescriptor entityToMatch) {
            this.returnType = returnType;
            this.findChildren = findChildren;
            this.entityToReturn = entityToReturn;
            this.entityToMatch = entityToMatch;
        }

        /**
         * The query is built at once, with no start index or result limit; in Crowd, startingAt or
         * returningAtMost follows the name and sets them.
         */
        public MembershipQuery<T> withName(String name) {
            return new MembershipQuery<>(returnType, findChildren, entityToReturn, entityToMatch, name);
        }
    }
}
