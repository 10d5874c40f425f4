/*
 * Handles SCIM 2.0 requests: PATCH for users and groups, plus the fixed discovery endpoints for
 * service provider config, schemas and resource types. A PATCH is validated, the stored resource
 * is read through the SPI and rendered as JSON, the operations are applied to that JSON, and the
 * result is re-validated as a full replace request before the SPI replaces the resource. For
 * groups, membership operations are split out and sent to the SPI as membership updates before any
 * attribute change is applied. Validation failures become 400 responses and SPI failures go
 * through the error marshaller.
 */
package com.valvotra.scim.service;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.MetaUrlBuilder;
import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimResource;
import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.ScimResponseCode;
import com.valvotra.scim.patch.PatchOperation;
import com.valvotra.scim.patch.ScimPatchHandler;
import com.valvotra.scim.schema.marshaller.FragmentMarshaller;
import com.valvotra.scim.schema.marshaller.ScimErrorMarshallerV2;
import com.valvotra.scim.schema.marshaller.ScimResponseMarshaller;
import com.valvotra.scim.schema.marshaller.ScimResponseMarshallerFactory;
import com.valvotra.scim.schema.requests.MembershipRequest;
import com.valvotra.scim.schema.requests.ReplaceGroupRequest;
import com.valvotra.scim.schema.requests.ReplaceUserRequest;
import com.valvotra.scim.schema.validation.ScimRequestValidatorV2;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.spi.ScimServerSpi;
import com.valvotra.scim.spi.SpiError;
import com.valvotra.scim.util.JsonUtils;

import io.vavr.Function1;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SCIM 2.0 service; the user and group list, create and replace handlers are inherited from the
 * superclass unchanged.
 */
public class ScimServiceV2 extends AbstractScimService {

    private static final Logger log = LoggerFactory.getLogger(ScimServiceV2.class);

    public ScimServiceV2() {
        // Hands a V2 request validator and a V2 error marshaller to the superclass.
        super(new ScimRequestValidatorV2(), new ScimErrorMarshallerV2());
    }

    /**
     * Applies a group PATCH in order: membership operations go through the SPI first, then the
     * remaining attribute operations patch a fresh copy of the group and it is replaced as a
     * whole. A successful PATCH returns no content, never the patched group.
     */
    public ScimResponse patchGroup(ScimRequestContext ctx) {
        // A new validator is built for each call to parse the PATCH body, while the patched result
        // is checked by the inherited requestValidator.
        ScimRequestValidatorV2 requestValidatorV2 = new ScimRequestValidatorV2();
        ScimRequest req = ctx.getScimRequest();

        // Routing must supply a resource id; without one this throws instead of producing a SCIM
        // error response.
        String gid = req.getResourceId().getOrElseThrow(() -> new RuntimeException("??? patchGroup reached without resourceId"));
        // Each validated operation is split by splitOutMembershipOp into Left for an attribute
        // operation or Right for a membership request. Validation.sequence keeps every split error
        // rather than only the first, so one bad operation fails the whole request.
        Validation<Seq<ValidationError>, Seq<Either<PatchOperation, MembershipRequest>>> validation
                = requestValidatorV2.validatePatchRequest(req)
                .flatMap(seq -> Validation.sequence(seq.map(s -> s.splitOutMembershipOp(gid))));

        if (validation.isInvalid()) {
            return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, validation.getError());
        }

        final Seq<Either<PatchOperation, MembershipRequest>> patchOperationsSplit = validation.get();

        // swap().toOption() keeps only the Left values; for example, [add members, replace
        // displayName] gives [replace displayName] here and [add members] on the next line.
        final Seq<PatchOperation> patchOperations = patchOperationsSplit.flatMap(e -> e.swap().toOption());

        final Seq<MembershipRequest> membershipPatchOperations = patchOperationsSplit.flatMap(e -> e.toOption());

        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

        FragmentMarshaller fragmentMarshaller = ScimResponseMarshallerFactory.nonFilteringFragmentMarshaller(ctx);

        ScimServerSpi spi = ctx.getSpi();

        // When both kinds are present, the attribute operations are first tried on the group as it
        // stands, so a PATCH whose operations or result are refused changes no membership either.
        Option<Seq<ValidationError>> refused = patchOperations.isEmpty() || membershipPatchOperations.isEmpty() ? Option.none() : spi.getGroupById(gid).toOption()
                .map(group -> new ScimPatchHandler(fragmentMarshaller.groupJson(group)).applyOperations(patchOperations)
                        .flatMap(json -> requestValidator.validateReplaceGroupRequest(Option.of(json), gid, req.getScimHeaders().getIfMatch())))
                .flatMap(v -> v.swap().toOption());
        // refused stays empty when only one kind of operation is present, when the dry run passes,
        // or when this group lookup fails; in that last case the SPI error is not reported here
        // and memberships are still updated below.
        if (refused.isDefined()) {
            return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, refused.get());
        }

        // This runs even when there are no membership operations, with an empty sequence.
        Either<SpiError, Seq<MembershipRequest>> performedRequests = spi.updateMemberships(membershipPatchOperations);

        if (performedRequests.isLeft()) {
            return errorMarshaller.errorResponse(performedRequests.getLeft());
        }

        // If there are no patch ops for the actual group, just return no content after updating memberships.
        if (patchOperations.isEmpty()) {
            // Membership-only PATCHes end here, without reading or replacing the group.
            return marshaller.noContent();
        }

        // The group is read again after the membership update, so the JSON that is patched and
        // replaced includes the changed memberships.
        Either<SpiError, Validation<Seq<ValidationError>, JSONObject>> either = spi
                .getGroupById(gid)
                .map(group -> fragmentMarshaller.groupJson(group))
                .peek(groupJson -> {
                    // The guard skips building the sanitized copy when debug logging is off.
                    if (log.isDebugEnabled()) {
                        log.debug("PATCH JSON [pre-patch]: {}", JsonUtils.sanitizedCopy(groupJson));
                    }
                })
                .map(groupJson -> new ScimPatchHandler(groupJson))
                .map(handler -> handler.applyOperations(patchOperations));

        if (either.isLeft()) {
            return errorMarshaller.errorResponse(either.getLeft());
        }

        // The If-Match header value, if present, goes into replace validation together with the
        // group id.
        Option<String> maybeIfMatch = req.getScimHeaders().getIfMatch();

        Validation<Seq<ValidationError>, JSONObject> patchValidation = either.get();

        if (log.isDebugEnabled()) {
            patchValidation.peek(json -> log.debug("PATCH JSON [post-patch]: {}", JsonUtils.sanitizedCopy(json)));
        }

        // Mapping produces a Validation nested in a Validation, and flatMap(identity) flattens it,
        // so errors from applying the patch and from replace validation both reach the same 400
        // branch.
        Validation<Seq<ValidationError>, ReplaceGroupRequest> replaceGroupValidation = patchValidation
                .map(patchedJson -> requestValidator.validateReplaceGroupRequest(Option.of(patchedJson), gid, maybeIfMatch))
                .flatMap(Function.identity());

        // Invalid input returns 400 with every collected error. Otherwise the SPI replace result
        // decides the outcome: its error is marshalled, and success gives no content.
        return replaceGroupValidation.fold(
            ve -> errorMarshaller.errorResponse(
                    ScimResponseCode.BAD_REQUEST, ve),
            replaceGroupReq -> spi.replaceGroup(replaceGroupReq)
                    .fold(spiError -> errorMarshaller.errorResponse(spiError),
                          replacedGroup -> marshaller.noContent()));
    }

    /**
     * Same flow as patchGroup without the membership split: every operation is applied to the
     * user's JSON, and the result must pass as a full replace request before the SPI replaces the
     * user.
     */
    public ScimResponse patchUser(ScimRequestContext ctx) {
        ScimRequestValidatorV2 requestValidatorV2 = new ScimRequestValidatorV2();
        ScimRequest req = ctx.getScimRequest();

        String uid = req.getResourceId().getOrElseThrow(() -> new RuntimeException("??? patchUser reached without resourceId"));
        Validation<Seq<ValidationError>, Seq<PatchOperation>> validation = requestValidatorV2.validatePatchRequest(req);

        if (validation.isInvalid()) {
            return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, validation.getError());
        }

        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

        FragmentMarshaller fragmentMarshaller = ScimResponseMarshallerFactory.nonFilteringFragmentMarshaller(ctx);

        ScimServerSpi spi = ctx.getSpi();

        Either<SpiError, Validation<Seq<ValidationError>, JSONObject>> either = spi
                .getUserById(uid)
                .map(user -> fragmentMarshaller.userJson(user))
                .peek(userJson -> {
                    if (log.isDebugEnabled()) {
                        log.debug("PATCH JSON [pre-patch]: {}", JsonUtils.sanitizedCopy(userJson));
                    }
                })
                .map(userJson -> new ScimPatchHandler(userJson))
                .map(handler -> handler.applyOperations(validation.get()));

        if (either.isLeft()) {
            return errorMarshaller.errorResponse(either.getLeft());
        }

        Option<String> maybeIfMatch = req.getScimHeaders().getIfMatch();

        Validation<Seq<ValidationError>, JSONObject> patchValidation = either.get();

        if (log.isDebugEnabled()) {
            // peek runs only on a valid patch result; invalid results are not logged.
            patchValidation.peek(json -> log.debug("PATCH JSON [post-patch]: {}", JsonUtils.sanitizedCopy(json)));
        }

        Validation<Seq<ValidationError>, ReplaceUserRequest> replaceUserValidation = patchValidation
                .map(patchedJson -> requestValidator.validateReplaceUserRequest(Option.of(patchedJson), uid, maybeIfMatch))
                .flatMap(Function.identity());

        // A failed patch or failed replace validation gives 400 with its errors, an SPI failure is
        // marshalled as-is, and success returns no content.
        return replaceUserValidation.fold(
            ve -> errorMarshaller.errorResponse(
                    ScimResponseCode.BAD_REQUEST, ve),
            replaceUserReq -> spi.replaceUser(replaceUserReq)
                    .fold(spiError -> errorMarshaller.errorResponse(spiError),
                          replacedUser -> marshaller.noContent()));
    }

    @Override
    public ScimResponse getUsers(ScimRequestContext ctx) {
        return super.getUsers(ctx);
    }

    @Override
    public ScimResponse createUser(ScimRequestContext ctx) {
        return super.createUser(ctx);
    }

    @Override
    public ScimResponse replaceUser(ScimRequestContext ctx) {
        return super.replaceUser(ctx);
    }

    @Override
    public ScimResponse getGroups(ScimRequestContext ctx) {
        return super.getGroups(ctx);
    }

    @Override
    public ScimResponse createGroup(ScimRequestContext ctx) {
        return super.createGroup(ctx);
    }

    @Override
    public ScimResponse replaceGroup(ScimRequestContext ctx) {
        return super.replaceGroup(ctx);
    }

    /**
     * Returns a fixed ServiceProviderConfig document that is the same on every call except
     * meta.location, which is built from the request's MetaUrlBuilder.
     */
    public ScimResponse getServiceProviderConfig(ScimRequestContext ctx) {
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);
        MetaUrlBuilder urlBuilder = ctx.getMetaUrlBuilder();

        // The flags advertised here are patch and filter supported; bulk, changePassword, sort and
        // etag not supported, with bulk limits of 0. One bearer-token authentication scheme is
        // listed, marked primary.
        JSONObject config = new JSONObject()
                .put("schemas", new JSONArray().put("urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig"))
                .put("documentationUri", "https://docs.example/wiki/").put("patch", new JSONObject().put("supported", true))
                .put("bulk", new JSONObject().put("supported", false).put("maxOperations", 0).put("maxPayloadSize", 0))
                .put("filter", new JSONObject().put("supported", true).put("maxResults", -1))
                .put("changePassword", new JSONObject().put("supported", false)).put("sort", new JSONObject().put("supported", false))
                .put("etag", new JSONObject().put("supported", false))
                .put("authenticationSchemes", new JSONArray().put(
                        new JSONObject()
                                .put("type", "bearertoken").put("name", "OAuth Bearer Token")
                                .put("description", "Authentication Scheme using the OAuth Bearer Token Standard")
                                .put("primary", true)))
                .put("meta", new JSONObject().put("location", urlBuilder.url(ScimResource.SERVICE_PROVIDER_CONFIG))
                        .put("resourceType", ScimResource.SERVICE_PROVIDER_CONFIG.typeString()));

        return marshaller.jsonResponse(config);
    }

    /**
     * Returns the user, enterprise user and group schema documents, read from classpath JSON
     * resources on every call.
     */
    public ScimResponse getSchemas(ScimRequestContext ctx) {

        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);
        // try-with-resources closes all three streams whether parsing succeeds or throws.
        try (
                InputStream usersInputstream = getClass().getResourceAsStream("/schemas/schema-users-v2.json");
                InputStream groupsInputstream = getClass().getResourceAsStream("/schemas/schema-groups-v2.json");
                InputStream usersEnterpriseInputstream = getClass().getResourceAsStream("/schemas/schema-users-enterprise-v2.json");
        ) {
            // Each resource is read fully as UTF-8 text and parsed into a JSONObject.
            JSONObject userSchema = new JSONObject(IOUtils.toString(usersInputstream, StandardCharsets.UTF_8.displayName()));
            JSONObject usersEnterpriseSchema = new JSONObject(IOUtils.toString(usersEnterpriseInputstream, StandardCharsets.UTF_8.displayName()));

            JSONObject groupSchema = new JSONObject(IOUtils.toString(groupsInputstream, StandardCharsets.UTF_8.displayName()));

            // List order is user, enterprise user, group, which differs from the order the streams
            // were opened.
            List<JSONObject> items = List.of(userSchema, usersEnterpriseSchema, groupSchema);
            // Function1.identity() is passed because the items are already JSON objects that need
            // no conversion.
            return marshaller.simpleListResponse(items, Function1.identity());

        } catch (IOException e) {
            // A read failure becomes an unchecked exception instead of a SCIM error response.
            throw new RuntimeException("Couldn't read internal schema file", e);
        }
    }

    /**
     * Returns two fixed ResourceType documents, User and Group; unlike the service provider
     * config, their meta has no location.
     */
    public ScimResponse getResourceTypes(ScimRequestContext ctx) {
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);
        // User declares the enterprise user extension with required false, so users need not carry
        // it; Group declares no extensions.
        List<JSONObject> items = List.of(
                new JSONObject()
                        .put("schemas", new JSONArray().put("urn:ietf:params:scim:schemas:core:2.0:ResourceType"))
                        .put("name", "User")
                        .put("endpoint", "/Users")
                        .put("description", "User Account")
                        .put("schema", "urn:ietf:params:scim:schemas:core:2.0:User")
                        .put("schemaExtensions", new JSONArray().put(
                                new JSONObject().put("schema", "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User")
                                        .put("required", false)))
                        .put("meta", new JSONObject().put("resourceType", "ResourceType")),
                new JSONObject()
                        .put("schemas", new JSONArray().put("urn:ietf:params:scim:schemas:core:2.0:ResourceType"))
                        .put("name", "Group")
                        .put("endpoint", "/Groups")
                        .put("description", "Group")
                        .put("schema", "urn:ietf:params:scim:schemas:core:2.0:Group")
                        .put("meta", new JSONObject().put("resourceType", "ResourceType")));
        // Same list response as getSchemas, with the prebuilt JSON passed through unchanged.
        return marshaller.simpleListResponse(items, Function1.identity());
    }
}
