/*
 * Applies one patch operation to a JSON-backed container context by walking the parsed patch path.
 * A plain path is resolved from the root. A path with a value selection filter first picks the
 * matching elements, and if attribute names follow the filter, it resolves them from each match.
 * The resolved targets are then added to, removed or replaced according to the operation type, and
 * for ADD or REPLACE a path that resolves to nothing is created through insertValue. The first
 * failing target or insertion is returned as the error; otherwise the result is valid with no
 * value.
 */
package com.valvotra.scim.patch;

import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.filter.ScimFilterBaseVisitor;
import com.valvotra.scim.filter.ScimFilterParser;
import com.valvotra.scim.schema.evaluation.json.MutationContainerContext;
import com.valvotra.scim.schema.evaluation.json.MutationContext;
import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Validation;

import java.util.function.Function;

import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Visitor for applying a SCIM patch operation to a mutation container context.
 *
 */
public class JsonPatchAttributeVisitor extends ScimFilterBaseVisitor<Validation<ValidationError, Void>> {
    /**
     * Root that the patch path is resolved against; mutations change the contexts in place.
     */
    private final MutationContainerContext containerContext;
    /**
     * Supplies the type that selects the mutation and the value passed to it; its raw path is used
     * only in error text.
     */
    private final PatchOperation patchOp;

    public JsonPatchAttributeVisitor(MutationContainerContext containerContext, PatchOperation patchOp) {
        this.containerContext = containerContext;
        this.patchOp = patchOp;
    }

    /**
     * A path without a filter, such as name.givenName, is resolved from the root alone.
     */
    @Override
    public Validation<ValidationError, Void> visitPatchAttribute(ScimFilterParser.PatchAttributeContext ctx) {
        Seq<String> attrPath = PatchUtil.toPathList(ctx.attrPath());
        Object value = patchOp.getValue();
        List<MutationContainerContext> bases = List.of(containerContext);

        return applyOrInsert(attrPath, value, bases);
    }

    @Override
    public Validation<ValidationError, Void> visitPatchAttributeFiltered(ScimFilterParser.PatchAttributeFilteredContext ctx) {
        ScimFilterParser.AttrFilterContext afc = ctx.attrFilter();

        Seq<String> path = PatchUtil.toPathList(afc.attrPath());
        ScimFilterParser.ExprContext valueSelectionFilter = afc.expr();

        // Resolves the attribute before the bracket, such as emails in emails[type eq "home"].
        List<MutationContext> targets = containerContext.resolve(path);

        // We can't apply value selection filters on elements that are not container contexts
        if (targets.find(mc -> !(mc instanceof MutationContainerContext)).isDefined()) {
            return Validation.invalid(new ValidationError(ScimErrorType.INVALID_PATH,
                    String.format("'%s' is not a container context, attribute selection filters cannot be applied to such elements", path)));
        }

        // Each container selects the elements that satisfy the filter, and the lists from all
        // containers are flattened into one target list.
        List<MutationContext> resolved = targets
                .map(mc -> (MutationContainerContext)mc)
                .map(mc -> mc.getByValueSelectionFilter(valueSelectionFilter))
                .flatMap(list -> list);

        // An empty match is an error for every operation type. An unfiltered path differs, because
        // ADD and REPLACE can create it.
        if (resolved.isEmpty()) {
            return Validation.invalid(new ValidationError(ScimErrorType.NO_TARGET,
                    String.format("value selection filter doesn't match any records (%s)", this.patchOp.getRawPath())));
        }

        // The attribute names after the closing bracket, such as [value] for emails[type eq
        // "home"].value; the list is empty when the path ends at the bracket.
        Seq<String> remainder = List.ofAll(ctx.ATTRNAME()).map(ParseTree::getText);

        if (remainder.isEmpty()) {
            return apply(this.patchOp.getValue(), resolved);
        } else {
            // We're dealing with the pattern: attrPath VALSEL '.' ATTRNAME {'.' ATTRNAME}
            //   e.g. emails[type eq "home"].value
            //   we take the remainder of the path and use them as a further resolve filter
            //   on the list of elements already resolved.
            List<MutationContainerContext> resolvedBases = resolved
                    .filter(r -> r instanceof MutationContainerContext)
                    .map(r -> (MutationContainerContext)r);

            // Matched elements that are not containers were dropped above, so the remainder is
            // applied only within container matches.
            return applyOrInsert(remainder, this.patchOp.getValue(), resolvedBases);
        }
    }

    /**
     * Resolves the path in every base and flattens the results. Insertion runs only when no base
     * resolves anything, so if some bases resolve and others do not, only the resolved targets are
     * patched. For REMOVE, an unresolved path gives an empty target list, which apply reports as
     * valid.
     */
    private Validation<ValidationError, Void> applyOrInsert(Seq<String> attrPath, Object value, List<MutationContainerContext> resolveBases) {
        List<MutationContext> resolved = resolveBases.map(container -> container.resolve(attrPath)).flatMap(list -> list);

        if (resolved.isEmpty() && shouldMakeParents(patchOp.getType())) {
            // Nothing was resolved for the path: if we're doing an ADD or REPLACE then we can
            // attempt to make parents on the element originally requested
            for(MutationContainerContext base : resolveBases) {
                // Stops at the first base whose insertion fails, which leaves the earlier bases
                // already changed.
                Validation<ValidationError, Void> validation = base.insertValue(attrPath, value);
                if (validation.isInvalid()) {
                    return validation;
                }
            }

            return Validation.valid(null);
        }

        return apply(value, resolved);
    }

    /**
     * type.fold picks addValue, remove or replace. vavr's List.map is eager, so every target is
     * mutated before find picks out the first invalid result; an error does not undo the changes
     * made to the other targets.
     */
    private Validation<ValidationError, Void> apply(Object value, List<MutationContext> resolvedTargets) {
        PatchOperation.Type type = this.patchOp.getType();
        Function<MutationContext, Validation<ValidationError, Void>> patchFunc = type.fold(
                () -> mc -> mc.addValue(value),
                () -> MutationContext::remove,
                () -> mc -> mc.replace(value));

        return resolvedTargets
                .map(patchFunc)
                .find(Validation::isInvalid)
                .getOrElse(Validation.valid(null));
    }

    /**
     * Only ADD and REPLACE may create a missing path; REMOVE never inserts.
     */
    private static boolean shouldMakeParents(PatchOperation.Type type) {
        return (type == PatchOperation.Type.ADD || type == PatchOperation.Type.REPLACE);
    }
}
