/*
 * Parses SCIM filter text with ScimFilter and checks it two ways. AttributeFilterEvaluationVisitor
 * evaluates the filter against one fixed JSON user, and QueryTransformer turns it into Crowd
 * search restrictions. matches is the shared path for evaluation: parse, take the filter context,
 * and visit it over a JsonContainerContext of USER. The translation checks read restriction trees
 * by position, so they depend on the order in which QueryTransformer nests its children. Filters
 * the transformer cannot express come back as an empty Option.
 */
package com.valvotra.scim.filter;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.atlassian.repository.QueryTransformer;
import com.valvotra.scim.patch.AttributeFilterEvaluationVisitor;
import com.valvotra.scim.schema.evaluation.json.JsonContainerContext;
import com.valvotra.scim.schema.requests.SearchRequest;

import io.vavr.control.Option;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Filters parsed from text, evaluated on a resource and translated to host restrictions.
 */
class FilterTest {

    /**
     * userName is "Bob" with a capital so lower-case filters show case-insensitive matching; the
     * two emails carry distinct types for bracket filters, and the manager sits under the
     * enterprise extension URN.
     */
    private static final JSONObject USER = new JSONObject("{\"userName\":\"Bob\",\"active\":true,\"loginCount\":7,"
            + "\"meta\":{\"created\":\"2024-05-01T10:00:00Z\"},"
            + "\"emails\":[{\"value\":\"a@x.org\",\"type\":\"work\"},{\"value\":\"z@x.org\",\"type\":\"home\"}],"
            + "\"urn:ietf:params:scim:schemas:extension:enterprise:2.0:User\":{\"manager\":{\"value\":\"m1\"}}}");

    private static boolean matches(String filter) {
        return new AttributeFilterEvaluationVisitor(new JsonContainerContext(USER)).visit(new ScimFilter(filter).getFilterContext());
    }

    @Test
    void evaluatesFiltersOnAResource() {
        // "bob" matches "Bob", so string eq ignores case.
        assertTrue(matches("userName eq \"bob\""));
        // Operator and keyword case do not matter either: "Eq" and "AND" parse.
        assertTrue(matches("userName Eq \"bob\" AND active eq true"));
        assertFalse(matches("userName ne \"bob\""));
        assertTrue(matches("userName sw \"B\" and not (active eq false)"));
        // and binds tighter than or
        assertTrue(matches("userName eq \"x\" and active eq false or loginCount eq 7"));
        // Grouped this way the and sees userName eq "x" first, which is false, so the whole filter
        // is false; ungrouped above, it reads (false and false) or true, which is true.
        assertFalse(matches("userName eq \"x\" and (active eq false or loginCount eq 7)"));
        // Both conditions in brackets must hold on one element; the home email ends with "x.org".
        assertTrue(matches("emails[type eq \"home\" and value ew \"x.org\"]"));
        assertFalse(matches("emails[type eq \"other\"]"));
        // A sub-attribute path over a multi-valued attribute matches if any element matches; only
        // the second email contains "z@".
        assertTrue(matches("emails.value co \"z@\""));
        // The URN prefix before ":manager" selects the extension object, and the path continues
        // into it.
        assertTrue(matches("urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager.value eq \"m1\""));
        // meta.created is compared as text, which orders correctly for timestamps written in the
        // same format.
        assertTrue(matches("meta.created gt \"2024-01-01T00:00:00Z\""));
        assertTrue(matches("userName pr"));
        // pr is true only when the attribute is present; USER has no nickName.
        assertFalse(matches("nickName pr"));
    }

    @Test
    void ordersStringsAndIntegersTheRightWayRound() {
        // Strings order lexically: the second email is above "m", and no email is below "a".
        assertTrue(matches("emails[value gt \"m\"]"));
        assertFalse(matches("emails[value lt \"a\"]"));
        // "Bob" equals "bob" ignoring case, so le holds; "b" is below "c", so ge fails.
        assertTrue(matches("userName le \"bob\""));
        assertFalse(matches("userName ge \"c\""));
        // loginCount 7 is compared as a number: gt 5 and le 7 hold, lt 7 and ge 8 do not.
        assertTrue(matches("loginCount gt 5"));
        assertTrue(matches("loginCount le 7"));
        assertFalse(matches("loginCount lt 7"));
        assertFalse(matches("loginCount ge 8"));
    }

    @Test
    void refusesInvalidFilters() {
        // A missing value, a stray ")", a dangling "and" and an unknown operator are each rejected
        // in the constructor.
        assertThrows(IllegalArgumentException.class, () -> new ScimFilter("userName eq"));
        assertThrows(IllegalArgumentException.class, () -> new ScimFilter("userName eq \"a\" )"));
        assertThrows(IllegalArgumentException.class, () -> new ScimFilter("userName eq \"a\" and"));
        assertThrows(IllegalArgumentException.class, () -> new ScimFilter("userName xx \"a\""));
        // An unclosed "(" produces a message that names the missing "')'".
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new ScimFilter("(userName eq \"a\""));
        assertTrue(e.getMessage().contains("')'"), e.getMessage());
    }

    private static SearchRequest search(String filter) {
        // The SearchRequest takes start index 3 and count 10.
        return new SearchRequest(3, 10, Option.of(new ScimFilter(filter)));
    }

    private static PropertyRestriction<?> property(SearchRestriction restriction) {
        // assertInstanceOf returns the value already cast, so the helper checks and casts in one
        // step.
        return assertInstanceOf(PropertyRestriction.class, restriction);
    }

    @Test
    void translatesFiltersToHostRestrictions() {
        QueryTransformer transformer = new QueryTransformer();
        EntityQuery<?> query = transformer.userQuery(search("userName EQ \"bob\"")).get();
        // The SCIM start index 3 becomes 2, moving from 1-based to 0-based.
        assertEquals(2, query.getStartIndex());
        BooleanRestriction all = assertInstanceOf(BooleanRestriction.class, query.getSearchRestriction());
        assertEquals(BooleanRestriction.BooleanLogic.AND, all.getBooleanLogic());
        // The transformer puts a STARTS_WITH restriction on "ksso.scim.id" first and the
        // translated filter second, both under AND.
        assertEquals("ksso.scim.id", property(all.getRestrictions().get(0)).getProperty().getPropertyName());
        assertEquals(MatchMode.STARTS_WITH, property(all.getRestrictions().get(0)).getMatchMode());
        PropertyRestriction<?> userName = property(all.getRestrictions().get(1));
        // userName maps to the Crowd property "name"; uppercase "EQ" still yields an exact match
        // on "bob".
        assertEquals("name", userName.getProperty().getPropertyName());
        assertEquals(MatchMode.EXACTLY_MATCHES, userName.getMatchMode());
        assertEquals("bob", userName.getValue());

        // An id filter comes back as a bare restriction on "ksso.scim.id", with no AND wrapper.
        PropertyRestriction<?> byId = property(transformer.userQuery(search("id eq \"u1\"")).get().getSearchRestriction());
        assertEquals("ksso.scim.id", byId.getProperty().getPropertyName());

        BooleanRestriction grouped = assertInstanceOf(BooleanRestriction.class, transformer.userQuery(
                search("(externalId eq \"e1\" or urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager.value eq \"m1\")"))
                .get().getSearchRestriction());
        // The parenthesised or lands as the second AND child: externalId maps to "ksso.scim.extId"
        // and manager.value to "ksso.scim.ue.managerId".
        BooleanRestriction any = assertInstanceOf(BooleanRestriction.class, grouped.getRestrictions().get(1));
        assertEquals(BooleanRestriction.BooleanLogic.OR, any.getBooleanLogic());
        assertEquals("ksso.scim.extId", property(any.getRestrictions().get(0)).getProperty().getPropertyName());
        assertEquals("ksso.scim.ue.managerId", property(any.getRestrictions().get(1)).getProperty().getPropertyName());

        // co, an and that includes displayName, and not each give an empty Option.
        assertTrue(transformer.userQuery(search("userName co \"b\"")).isEmpty());
        assertTrue(transformer.userQuery(search("userName eq \"b\" and displayName eq \"x\"")).isEmpty());
        assertTrue(transformer.userQuery(search("not (userName eq \"b\")")).isEmpty());
    }

    @Test
    void translatesGroupFilters() {
        QueryTransformer transformer = new QueryTransformer();
        BooleanRestriction byName = assertInstanceOf(BooleanRestriction.class,
                transformer.groupNameQuery(search("displayName EQ \"Staff\"")).get().getSearchRestriction());
        assertEquals("Staff", property(byName.getRestrictions().get(1)).getValue());
        BooleanRestriction shadow = assertInstanceOf(BooleanRestriction.class,
                transformer.shadowGroupNameQuery(search("displayName eq \"Staff\"")).get().getSearchRestriction());
        // The shadow query matches displayName against the shadow display-name attribute rather
        // than the group name.
        assertEquals("ksso.scim.shadow.displayName", property(shadow.getRestrictions().get(1)).getProperty().getPropertyName());
        // An id filter, or a request with no filter at all, gives no shadow query.
        assertTrue(transformer.shadowGroupNameQuery(search("id eq \"g1\"")).isEmpty());
        assertTrue(transformer.shadowGroupNameQuery(new SearchRequest()).isEmpty());
    }
}
