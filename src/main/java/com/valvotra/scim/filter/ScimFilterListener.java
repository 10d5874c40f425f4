/*
 * Callbacks for walking a SCIM filter parse tree with an ANTLR ParseTreeWalker. Each node kind has
 * an enter method, called before the node's children, and an exit method, called after them.
 * ScimFilterBaseListener implements every method as a no-op, so a listener can extend it and
 * override only the callbacks it needs.
 */
package com.valvotra.scim.filter;

import org.antlr.v4.runtime.tree.ParseTreeListener;

public interface ScimFilterListener extends ParseTreeListener {

    /**
     * FilterContext is the root of a tree from FilterContextFactory.parseFilter, so among the
     * rule-specific callbacks in a walk of that tree, enterFilter comes first and exitFilter comes
     * last.
     */
    void enterFilter(ScimFilterParser.FilterContext ctx);

    void exitFilter(ScimFilterParser.FilterContext ctx);

    void enterPatchAttribute(ScimFilterParser.PatchAttributeContext ctx);

    void exitPatchAttribute(ScimFilterParser.PatchAttributeContext ctx);

    void enterPatchAttributeFiltered(ScimFilterParser.PatchAttributeFilteredContext ctx);

    void exitPatchAttributeFiltered(ScimFilterParser.PatchAttributeFilteredContext ctx);

    void enterOperatorExpr(ScimFilterParser.OperatorExprContext ctx);

    void exitOperatorExpr(ScimFilterParser.OperatorExprContext ctx);

    void enterAndExpr(ScimFilterParser.AndExprContext ctx);

    void exitAndExpr(ScimFilterParser.AndExprContext ctx);

    void enterPresentExpr(ScimFilterParser.PresentExprContext ctx);

    void exitPresentExpr(ScimFilterParser.PresentExprContext ctx);

    void enterAttrFilterExpr(ScimFilterParser.AttrFilterExprContext ctx);

    void exitAttrFilterExpr(ScimFilterParser.AttrFilterExprContext ctx);

    void enterGroupExpr(ScimFilterParser.GroupExprContext ctx);

    void exitGroupExpr(ScimFilterParser.GroupExprContext ctx);

    void enterNotExpr(ScimFilterParser.NotExprContext ctx);

    void exitNotExpr(ScimFilterParser.NotExprContext ctx);

    void enterOrExpr(ScimFilterParser.OrExprContext ctx);

    void exitOrExpr(ScimFilterParser.OrExprContext ctx);

    void enterAttrFilter(ScimFilterParser.AttrFilterContext ctx);

    void exitAttrFilter(ScimFilterParser.AttrFilterContext ctx);

    void enterAttrPath(ScimFilterParser.AttrPathContext ctx);

    void exitAttrPath(ScimFilterParser.AttrPathContext ctx);
}
