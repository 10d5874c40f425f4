/*
 * Turns the parsed filter of a SCIM SearchRequest into a Crowd EntityQuery for users, group names
 * or shadow group names. transform walks the filter's parse tree with a visitor. Each visitor maps
 * the attribute terms it knows to eq-only property restrictions and combines and/or terms, and it
 * returns none for anything else, which makes the whole query none. The visitors set flags during
 * the walk (an id term seen, a displayName term seen) that are read after it, so each call builds
 * a fresh visitor. Each transformation is counted in a metric labelled by whether it succeeded.
 */
package com.valvotra.scim.atlassian.repository;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.valvotra.scim.ScimLib;
import com.valvotra.scim.filter.ScimFilterBaseVisitor;
import com.valvotra.scim.filter.ScimFilterParser;
import com.valvotra.scim.patch.PatchUtil;
import com.valvotra.scim.schema.ScimConstants;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.util.StrUtil;

import io.vavr.Tuple;
import io.vavr.Tuple3;
import io.vavr.control.Option;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryTransformer {

    private static final Logger log = LoggerFactory.getLogger(QueryTransformer.class);

    /**
     * Restricts results to entities that carry a SCIM id; added to every query
     * that does not already filter on the id.
     */
    static final PropertyRestriction<String> SCIM_ID_NOT_NULL_RESTRICTION
        = Restriction.on(PropertyUtils.ofTypeString("ksso.scim.id")).startingWith("");

    /**
     * Handles userName, the enterprise manager value and externalId terms, and leaves id terms to
     * the base visitor.
     */
    public Option<EntityQuery<User>> userQuery(SearchRequest req) {
        return transform(req, QueryBuilder.queryFor(User.class, EntityDescriptor.user()), new UserTransformerVisitor());
    }

    /**
     * displayName terms map to the Crowd group name, and id terms map to ksso.scim.id.
     */
    public Option<EntityQuery<String>> groupNameQuery(SearchRequest req) {
        return transform(req, QueryBuilder.queryFor(String.class, EntityDescriptor.group()), new GroupTransformerVisitor(false));
    }

    /**
     * Like {@link #groupNameQuery(SearchRequest)}, but a filter on `displayName` is
     * matched against the `ksso.scim.shadow.displayName` attribute instead of the
     * group name. Empty unless the filter restricts `displayName`.
     */
    public Option<EntityQuery<String>> shadowGroupNameQuery(SearchRequest req) {
        // Kept in a local so that its displayName flag can be read after the walk; that flag
        // decides whether the query is kept.
        final var visitor = new GroupTransformerVisitor(true);
        return transform(req, QueryBuilder.queryFor(String.class, EntityDescriptor.group()), visitor)
            .filter(q -> visitor.hasDisplayNameRestriction());
    }

    private <T> Option<EntityQuery<T>> transform(
        final SearchRequest req,
        final QueryBuilder.PartialEntityQuery<T> partialBuilder,
        final TransformerVisitor visitor
    ) {
        // SCIM indexes start at 1, but the backend expects 0
        final int startIndex = req.getStartIndex() - 1;
        // With no filter, the query matches all entities carrying a SCIM id. A filter the visitor
        // cannot translate yields none rather than that default. Unless the filter has an id term,
        // the translated restriction is ANDed with SCIM_ID_NOT_NULL_RESTRICTION, so userName eq
        // "a" becomes allOf(id startingWith "", userName = "a"). The ALL_RESULTS limit asks for
        // all results.
        final Option<EntityQuery<T>> entityQuery = req.getFilter()
            .peek(filter -> log.debug("Transforming query filter: {}", filter.getFilter()))
            .map(filter -> filter.getFilterContext())
            .map(filterContext -> visitor.visit(filterContext)
                .map(sr -> partialBuilder
                    .with(visitor.hasIdRestriction() ? sr : Combine.allOf(SCIM_ID_NOT_NULL_RESTRICTION, sr))
                    .startingAt(startIndex)
                    .returningAtMost(EntityQuery.ALL_RESULTS)
                )
            )
            .getOrElse(() -> Option.of(partialBuilder.with(SCIM_ID_NOT_NULL_RESTRICTION).startingAt(startIndex).returningAtMost(EntityQuery.ALL_RESULTS)));
        final boolean success = !entityQuery.isEmpty();
        // Adds one to the counter under the label "true" or "false", so filters that cannot be
        // translated show up in the metric.
        ScimLib.Metrics.filterTransformationsTotal.labels(String.valueOf(success)).inc();
        return entityQuery;
    }

    /**
     * Attribute names are compared case-sensitively, so "userName" matches but "username" falls
     * through to the base class and gives none. The criteria values are passed on as written,
     * without lower-casing.
     */
    private static class UserTransformerVisitor extends TransformerVisitor {
        @Override
        public Option<? extends SearchRestriction> visitOperatorExpr(
            final ScimFilterParser.OperatorExprContext ctx
        ) {
            final Tuple3<String, String, String> args = unwrapArgs(ctx);
            if (StringUtils.equals("userName", args._1)) {
                return createPropertyRestriction(
                    UserTermKeys.USERNAME,
                    StringUtils.lowerCase(args._2),
                    args._3
                );
            }
            // Full dotted path of the enterprise extension's manager value, built from the schema
            // constant, the manager name and value, in the same way unwrapArgs joins a filter's
            // attribute path.
            if (StringUtils.equals(String.format("%s.%s.%s", ScimConstants.SCHEMA_USER_ENTERPRISE_V2, ScimConstants.EXT_MANAGER, ScimConstants.VALUE), args._1)) {
                return createPropertyRestriction(
                    PropertyUtils.ofTypeString("ksso.scim.ue.managerId"),
                    StringUtils.lowerCase(args._2),
                    args._3
                );
            }
            if (StringUtils.equals("externalId", args._1)) {
                return createPropertyRestriction(
                    PropertyUtils.ofTypeString("ksso.scim.extId"),
                    StringUtils.lowerCase(args._2),
                    args._3
                );
            }
            return super.visitOperatorExpr(ctx);
        }
    }

    private static class GroupTransformerVisitor extends TransformerVisitor {

        /**
         * True for shadowGroupNameQuery, where displayName terms target
         * ksso.scim.shadow.displayName instead of the group name.
         */
        private final boolean shadowDisplayName;
        private boolean hasDisplayNameRestriction = false;

        GroupTransformerVisitor(boolean shadowDisplayName) {
            this.shadowDisplayName = shadowDisplayName;
        }

        boolean hasDisplayNameRestriction() {
            return hasDisplayNameRestriction;
        }

        @Override
        public Option<? extends SearchRestriction> visitOperatorExpr(final ScimFilterParser.OperatorExprContext ctx) {
            final Tuple3<String, String, String> args = unwrapArgs(ctx);
            // The operator is lower-cased so "EQ" also matches.
            if (StringUtils.equals("displayName", args._1)) {
                // Set before the operator is checked, so a displayName term with an operator other
                // than eq still counts, even though it gives none.
                hasDisplayNameRestriction = true;
                if (shadowDisplayName) {
                    return createPropertyRestriction(PropertyUtils.ofTypeString("ksso.scim.shadow.displayName"), StringUtils.lowerCase(args._2), args._3);
                }
                return createPropertyRestriction(GroupTermKeys.NAME, StringUtils.lowerCase(args._2), args._3);
            }
            return super.visitOperatorExpr(ctx);
        }
    }

    /**
     * Handles id terms and the and/or/group structure of the filter. Present, not and
     * attribute-filter expressions give none, and that none spreads up to the whole query.
     */
    private static abstract class TransformerVisitor extends ScimFilterBaseVisitor<Option<? extends SearchRestriction>> {

        /**
         * Set when any id term is visited, wherever it sits in the expression; transform then
         * leaves out the SCIM-id restriction it would otherwise AND in.
         */
        private boolean hasIdRestriction = false;

        /**
         * Returns the attribute path, the operator and the criteria. Path segments from
         * PatchUtil.toPathList are joined with dots, and the criteria text is passed through
         * StrUtil.unwrap with a double quote.
         */
        Tuple3<String, String, String> unwrapArgs(final ScimFilterParser.OperatorExprContext ctx) {
            String attrName = PatchUtil.toPathList(ctx.attrPath()).mkString(".");
            String operator = ctx.OPERATOR().getText();
            String criteria = StrUtil.unwrap(ctx.CRITERIA().getText(), "\"");
            return Tuple.of(attrName, operator, criteria);
        }

        @Override
        public Option<? extends SearchRestriction> visitOperatorExpr(final ScimFilterParser.OperatorExprContext ctx) {
            final Tuple3<String, String, String> args = unwrapArgs(ctx);
            if (StringUtils.equals("id", args._1)) {
                hasIdRestriction = true;
                return createPropertyRestriction(
                    PropertyUtils.ofTypeString("ksso.scim.id"),
                    StringUtils.lowerCase(args._2),
                    args._3
                );
            }
            return Option.none();
        }

        public boolean hasIdRestriction() {
            return hasIdRestriction;
        }

        @Override
        public Option<? extends SearchRestriction> visitFilter(final ScimFilterParser.FilterContext ctx) {
            return visit(ctx.expr());
        }

        @Override
        public Option<? extends SearchRestriction> visitGroupExpr(final ScimFilterParser.GroupExprContext ctx) {
            return visit(ctx.expr());
        }

        @Override
        public Option<? extends SearchRestriction> visitAndExpr(final ScimFilterParser.AndExprContext ctx) {
            // Both sides are visited before they are combined, so flags from the right side get
            // set even when the left side is none. The result is none if either side is none:
            // userName eq "a" and title eq "b" gives none, because title is not mapped.
            final Option<? extends SearchRestriction> left = visit(ctx.expr(0));
            final Option<? extends SearchRestriction> right = visit(ctx.expr(1));
            return left.map(l -> right.map(r -> Combine.allOf(l, r))).flatMap(Function.identity());
        }

        @Override
        public Option<? extends SearchRestriction> visitOrExpr(final ScimFilterParser.OrExprContext ctx) {
            final Option<? extends SearchRestriction> left = visit(ctx.expr(0));
            final Option<? extends SearchRestriction> right = visit(ctx.expr(1));
            // The same rule holds for or: one branch that cannot be translated makes the whole
            // disjunction none.
            return left.map(l -> right.map(r -> Combine.anyOf(l, r))).flatMap(Function.identity());
        }

        @Override
        public Option<? extends SearchRestriction> visitPresentExpr(final ScimFilterParser.PresentExprContext ctx) {
            return Option.none();
        }

        @Override
        public Option<? extends SearchRestriction> visitNotExpr(final ScimFilterParser.NotExprContext ctx) {
            return Option.none();
        }

        @Override
        public Option<? extends SearchRestriction> visitAttrFilterExpr(final ScimFilterParser.AttrFilterExprContext ctx) {
            return Option.none();
        }

        <V> Option<PropertyRestriction<V>> createPropertyRestriction(
            final Property<V> property,
            final String operator,
            final V value
        ) {
            final Restriction.RestrictionWithProperty<V> restriction = Restriction.on(property);
            // The operator arrives lower-cased. Only eq becomes an exact match; any other
            // operator, such as co or sw, gives none.
            if (StringUtils.equals("eq", operator)) {
                return Option.of(restriction.exactlyMatching(value));
            }
            return Option.none();
        }
    }

}
