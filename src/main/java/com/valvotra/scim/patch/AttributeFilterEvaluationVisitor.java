/*
 * Evaluates a parsed SCIM filter tree to true or false against one container context. Attribute
 * paths in the tree are resolved relative to that container, and each comparison or presence test
 * is delegated to the evaluate method of the resolved contexts. A bracketed sub-filter creates a
 * new visitor for each resolved element, so the inner expression is evaluated against each element
 * in turn. The logical nodes then combine the results of their children.
 */
package com.valvotra.scim.patch;

import com.valvotra.scim.filter.ScimFilterBaseVisitor;
import com.valvotra.scim.filter.ScimFilterParser;
import com.valvotra.scim.schema.evaluation.json.MutationContainerContext;
import com.valvotra.scim.schema.evaluation.json.MutationContext;
import com.valvotra.scim.util.StrUtil;

import io.vavr.collection.Seq;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Visitor for evaluating a filter expression against a MutationContext. The
 * context must be a container context.
 *
 */
public class AttributeFilterEvaluationVisitor extends ScimFilterBaseVisitor<Boolean> {
    /**
     * Root against which every attribute path in the filter is resolved; it is fixed at
     * construction.
     */
    private final MutationContainerContext containerContext;

    /**
     * Rejects any context that is not a container by throwing an unchecked exception. The same
     * exception surfaces from visitAttrFilterExpr when a bracketed path resolves to a
     * non-container element.
     */
    public AttributeFilterEvaluationVisitor(MutationContext context) {
        if (!(context instanceof MutationContainerContext)) {
            throw new RuntimeException("Cannot evaluate SCIM filter on top of non-container context: " + context.getClass().getSimpleName());
        }
        this.containerContext = (MutationContainerContext)context;
    }

    @Override
    public Boolean visitFilter(ScimFilterParser.FilterContext ctx) {
        return super.visit(ctx.expr());
    }

    @Override
    public Boolean visitOperatorExpr(ScimFilterParser.OperatorExprContext ctx) {
        Seq<String> attrPath = PatchUtil.toPathList(ctx.attrPath());
        String operator = ctx.OPERATOR().getText();
        // The criteria token goes through StrUtil.unwrap with a double quote, and each escaped
        // character loses its backslash, before it is passed to evaluate, so quoted and unquoted
        // literals reach it in the same form.
        String criteria = StrUtil.unwrap(ctx.CRITERIA().getText(), "\"").replaceAll("\\\\(.)", "$1");

        // A path may resolve to several values, as a multi-valued attribute does. The expression
        // is true when any one of them satisfies the operator, and false when none do or when the
        // path resolves to nothing. BooleanUtils.isTrue also counts a null result as false.
        return this.containerContext.resolve(attrPath)
                .map(ec -> ec.evaluate(operator, criteria))
                .filter(BooleanUtils::isTrue).getOrElse(false);
    }

    @Override
    public Boolean visitAttrFilterExpr(ScimFilterParser.AttrFilterExprContext ctx) {
        ScimFilterParser.AttrFilterContext afc = ctx.attrFilter();
        Seq<String> attrPath = PatchUtil.toPathList(afc.attrPath());
        // Each element the path resolves to gets its own visitor, so the inner expression sees
        // that element as its root. For example, in emails[type eq "work"] each entry of emails is
        // checked separately, and the whole expression is true if it holds for at least one
        // element.
        return this.containerContext.resolve(attrPath)
            .map(AttributeFilterEvaluationVisitor::new)
            .map(v -> v.visit(afc.expr()))
            .find(BooleanUtils::isTrue).getOrElse(Boolean.FALSE);
    }

    @Override
    public Boolean visitPresentExpr(ScimFilterParser.PresentExprContext ctx) {
        Seq<String> attrPath = PatchUtil.toPathList(ctx.attrPath());

        // Presence is delegated as the pr operator with null criteria; a path that resolves to
        // nothing yields false.
        return this.containerContext.resolve(attrPath)
                .map(ev -> ev.evaluate("pr", null))
                .filter(BooleanUtils::isTrue).getOrElse(false);
    }

    @Override
    public Boolean visitAndExpr(ScimFilterParser.AndExprContext ctx) {
        // Java's short-circuit operator is used, so the right operand is not visited when the left
        // one is already false.
        return visit(ctx.expr(0)) && visit(ctx.expr(1));
    }

    @Override
    public Boolean visitOrExpr(ScimFilterParser.OrExprContext ctx) {
        // The right operand is visited only when the left one is false.
        return visit(ctx.expr(0)) || visit(ctx.expr(1));
    }

    @Override
    public Boolean visitNotExpr(ScimFilterParser.NotExprContext ctx) {
        // A missing attribute evaluates to false, so not wrapped around it gives true.
        return !super.visit(ctx.expr());
    }

    @Override
    public Boolean visitGroupExpr(ScimFilterParser.GroupExprContext ctx) {
        return super.visit(ctx.expr());
    }
}
