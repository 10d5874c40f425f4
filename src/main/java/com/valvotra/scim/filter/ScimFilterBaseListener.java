package com.valvotra.scim.filter;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Every callback is empty, so a subclass overrides only the node kinds it needs and is passed to
 * ParseTreeWalker. For each rule node, the walker calls enterEveryRule before the node's specific
 * enter method, then visits the children, then calls the specific exit method and finally
 * exitEveryRule. visitTerminal runs once for each token leaf. Listener methods return nothing, so
 * any result must be kept in fields of the subclass.
 */
public class ScimFilterBaseListener implements ScimFilterListener {
    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void enterFilter(ScimFilterParser.FilterContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void exitFilter(ScimFilterParser.FilterContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void enterPatchAttribute(ScimFilterParser.PatchAttributeContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void exitPatchAttribute(ScimFilterParser.PatchAttributeContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void enterPatchAttributeFiltered(ScimFilterParser.PatchAttributeFilteredContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void exitPatchAttributeFiltered(ScimFilterParser.PatchAttributeFilteredContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void enterOperatorExpr(ScimFilterParser.OperatorExprContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void exitOperatorExpr(ScimFilterParser.OperatorExprContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void enterAndExpr(ScimFilterParser.AndExprContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void exitAndExpr(ScimFilterParser.AndExprContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void enterPresentExpr(ScimFilterParser.PresentExprContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void exitPresentExpr(ScimFilterParser.PresentExprContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void enterAttrFilterExpr(ScimFilterParser.AttrFilterExprContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void exitAttrFilterExpr(ScimFilterParser.AttrFilterExprContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void enterGroupExpr(ScimFilterParser.GroupExprContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void exitGroupExpr(ScimFilterParser.GroupExprContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void enterNotExpr(ScimFilterParser.NotExprContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void exitNotExpr(ScimFilterParser.NotExprContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void enterOrExpr(ScimFilterParser.OrExprContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void exitOrExpr(ScimFilterParser.OrExprContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void enterAttrFilter(ScimFilterParser.AttrFilterContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void exitAttrFilter(ScimFilterParser.AttrFilterContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void enterAttrPath(ScimFilterParser.AttrPathContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void exitAttrPath(ScimFilterParser.AttrPathContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void enterEveryRule(ParserRuleContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void exitEveryRule(ParserRuleContext ctx) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void visitTerminal(TerminalNode node) {
    }

    /**
     * {@inheritDoc}
     * <p>
     * The default implementation does nothing.
     * </p>
     */
    @Override
    public void visitErrorNode(ErrorNode node) {
    }
}
