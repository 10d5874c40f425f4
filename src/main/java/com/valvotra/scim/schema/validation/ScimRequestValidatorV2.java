/*
 * Validates SCIM 2.0 requests and adds PATCH handling to the shared base. validatePatchRequest
 * first checks the body against the PatchOp message schema. It then runs validatePatchOperation on
 * each object in the Operations array and merges the results, so one failure can list errors from
 * every bad operation. Each operation is checked for a known op name, a required path or value,
 * and a path expression that parses.
 */
package com.valvotra.scim.schema.validation;

import static com.valvotra.scim.ScimVersion.V2_0;
import static com.valvotra.scim.filter.FilterContextFactory.parsePatchPath;
import static com.valvotra.scim.patch.PatchOperation.Type.ADD;
import static com.valvotra.scim.patch.PatchOperation.Type.REMOVE;
import static com.valvotra.scim.util.JsonUtils.jsonObjectStream;
import static io.vavr.control.Validation.invalid;
import static io.vavr.control.Validation.valid;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.filter.ScimFilterParser.PatchPathContext;
import com.valvotra.scim.patch.PatchOperation;
import com.valvotra.scim.patch.PatchOperation.Type;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.collection.Stream;
import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import org.apache.commons.lang3.StringUtils;

public class ScimRequestValidatorV2 extends AbstractRequestValidator
        implements ScimRequestValidator {

    public ScimRequestValidatorV2() {
        super(V2_0);
    }

    @Override
    ScimVersion scimVersion() {
        return V2_0;
    }

    public Validation<Seq<ValidationError>, Seq<PatchOperation>> validatePatchRequest(
            final ScimRequest request) {
        final Validation<ValidationError, JSONObject> bodyValidation =
                fv.validateBody(request.getJsonBody(), List.of("urn:ietf:params:scim:api:messages:2.0:PatchOp"));

        // A body failure becomes a one-element list, and each per-operation error is wrapped the
        // same way, so all errors share the Seq type and can be concatenated.
        return bodyValidation.fold(ve -> invalid(List.of(ve)), json -> {
            final Stream<Validation<Seq<ValidationError>, PatchOperation>> stream =
                    jsonObjectStream(json.optJSONArray("Operations"))
                            .map(this::validatePatchOperation).map(v -> v.mapError(List::of));

            // Yields every PatchOperation in order when all are valid, or else the errors of all
            // invalid ones; with three operations where the second and third are bad, two errors
            // come back.
            return Validation.sequence(stream);
        });
    }

    public Validation<ValidationError, PatchOperation> validatePatchOperation(
            final JSONObject json) {
        // A missing op defaults to ADD. A present op is upper-cased before lookup, so "remove"
        // maps to REMOVE. An unknown name such as "foo" makes valueOf throw, which becomes an
        // INVALID_VALUE error reading "'op' is missing or invalid: Invalid patch operation 'foo'".
        final Validation<ValidationError, Type> opValidation =
                Option.of(json.optString("op", null)).map(v -> Try.<Type>of(
                        () -> Type.valueOf(v.toUpperCase())
                ).toValidation().mapError(
                        t -> new ValidationError(ScimErrorType.INVALID_VALUE,
                                "op", "Invalid patch operation '" + v + "'")
                )).getOrElse(valid(ADD));

        if (opValidation.isInvalid()) {
            return invalid(opValidation.getError());
        }

        final Type opType = opValidation.get();
        // An absent path yields "$", which the REMOVE branch rejects and which other operations
        // pass to the path parser like any other string.
        final String rawPath = json.optString("path", "$");
        final Object patchValue = json.opt("value");

        // A REMOVE that carries a value is turned into a filtered path.
        if (opType == REMOVE) {
            if (StringUtils.equals("$", rawPath)) {
                return invalid(new ValidationError(ScimErrorType.NO_TARGET,
                        "'path' is required for REMOVE"));
            }
            if (patchValue != null) {
                // The tuple's second element fills the parsed-path slot and its first fills the
                // raw-path slot, and the resulting operation keeps no value.
                return PatchFix.convertToFilter(rawPath, patchValue).map(
                        t -> new PatchOperation(REMOVE, t._2, t._1, null)
                );
            }
        } else if (patchValue == null) {
            // Every non-REMOVE operation must carry a value, while a REMOVE without a value
            // continues to plain path parsing below.
            return invalid(new ValidationError(ScimErrorType.INVALID_VALUE,
                    "'value' is required"));
        }

        // Any exception from the path parser becomes an INVALID_PATH error quoting the raw path
        // and the exception message, instead of escaping the method.
        return Try.<PatchPathContext>of(() -> parsePatchPath(rawPath))
                .map(pp -> new PatchOperation(opType, pp, rawPath, patchValue))
                .toValidation(t -> new ValidationError(ScimErrorType.INVALID_PATH,
                        "Invalid PATCH target expr '" + rawPath + "': " + t.getMessage()));
    }
}
