package com.valvotra.scim.patch;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.schema.evaluation.json.JsonContainerContext;
import com.valvotra.scim.schema.evaluation.json.MutationContainerContext;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.util.JsonUtils;

import io.vavr.collection.Seq;
import io.vavr.control.Validation;

/**
 * Provide support for processing SCIM patching operations.
 *
 */
public class ScimPatchHandler  {
    /**
     * Every operation changes this single context, so each one sees the results of the ones before
     * it. Calling applyOperations again builds on the earlier results.
     */
    private final MutationContainerContext mutationContext;

    public ScimPatchHandler(JSONObject scimObject) {
        this.mutationContext = new JsonContainerContext(JsonUtils.copy(scimObject));
    }

    /**
     * Apply patching operations
     *
     * @param operations the operations to apply
     * @return An object representing failure with a Seq<ValidationError> containing all
     * errors encountered, or an object representing success with a JSONObject containing
     * the patch result.
     */
    public Validation<Seq<ValidationError>, JSONObject> applyOperations(Seq<PatchOperation> operations) {
        // Every operation runs, even after one fails, and successful operations keep their
        // changes. The errors are collected in the same order as the operations.
        Seq<ValidationError> validationErrors = operations
                .map(op -> new JsonPatchAttributeVisitor(mutationContext, op).visit(op.getPath()))
                .filter(Validation::isInvalid)
                .map(Validation::getError);

        if (validationErrors.isEmpty()) {
            // The root value is expected to be a JSONObject.
            return Validation.valid((JSONObject)mutationContext.getValue());
        }

        return Validation.invalid(validationErrors);
    }
}
