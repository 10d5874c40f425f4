// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;

public class Restriction {

    public static <V> RestrictionWithProperty<V> on(Property<V> property) {
        return new RestrictionWithProperty<>(property);
    }

    public static class RestrictionWithProperty<V> {
        private final Property<V> property;

        RestrictionWithProperty(Property<V> property) {
            this.property = property;
        }

        public PropertyRestriction<V> exactlyMatching(V value) {
            return new PropertyRestriction<>(property, MatchMode.EXACTLY_MATCHES, value);
        }

        public PropertyRestriction<V> startingWith(V value) {
            return new PropertyRestriction<>(property, MatchMode.STARTS_WITH, value);
        }
    }
}
