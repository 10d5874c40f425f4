// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;

import java.util.List;

public class Combine {

    public static BooleanRestriction allOf(SearchRestriction... restrictions) {
        return new BooleanRestriction(BooleanRestriction.BooleanLogic.AND, List.of(restrictions));
    }

    public static BooleanRestriction anyOf(SearchRestriction... restrictions) {
        return new BooleanRestriction(BooleanRestriction.BooleanLogic.OR, List.of(restrictions));
    }
}
