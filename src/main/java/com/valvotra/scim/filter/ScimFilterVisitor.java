/*
 * Typed visitor over a SCIM filter parse tree, with one visit method per node kind, each returning
 * a T. The defaults in ScimFilterBaseVisitor only visit the children, so a subclass overrides just
 * the nodes it evaluates.
 */
package com.valvotra.scim.filter;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public interface ScimFilterVisitor<T> extends ParseTreeVisitor<T> {

    /**
     * Starting point for a tree returned by FilterContextFactory.parseFilter.
     */
    T visitFilter(ScimFilterParser.FilterContext ctx);

    T visitPatchAttribute(ScimFilterParser.PatchAttributeContext ctx);

    T visitPatchAttributeFiltered(ScimFilterParser.PatchAttributeFilteredContext ctx);

    T visitOperatorExpr(ScimFilterParser.OperatorExprContext ctx);

    T visitAndExpr(ScimFilterParser.AndExprContext ctx);

    T visitPresentExpr(ScimFilterParser.PresentExprContext ctx);

    T visitAttrFilterExpr(ScimFilterParser.AttrFilterExprContext ctx);

    T visitGroupExpr(ScimFilterParser.GroupExprContext ctx);

    T visitNotExpr(ScimFilterParser.NotExprContext ctx);

    T visitOrExpr(ScimFilterParser.OrExprContext ctx);

    T visitAttrFilter(ScimFilterParser.AttrFilterContext ctx);

    T visitAttrPath(ScimFilterParser.AttrPathContext ctx);
}
