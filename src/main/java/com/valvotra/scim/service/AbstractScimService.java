/*
 * Implements the SCIM user and group operations on top of a provider reached through the request
 * context. Each method builds a response marshaller from the context and validates or extracts its
 * input. It then calls the matching operation on ctx.getSpi() and maps a successful result through
 * the marshaller. A validation failure returns BAD_REQUEST from the shared error marshaller, and a
 * failed provider result becomes an error response from that same marshaller through getOrElseGet.
 * The validator and error marshaller are set once at construction and shared by every call.
 */
package com.valvotra.scim.service;

import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.ScimResponseCode;
import com.valvotra.scim.schema.marshaller.ScimErrorMarshaller;
import com.valvotra.scim.schema.marshaller.ScimResponseMarshaller;
import com.valvotra.scim.schema.marshaller.ScimResponseMarshallerFactory;
import com.valvotra.scim.schema.requests.CreateGroupRequest;
import com.valvotra.scim.schema.requests.CreateUserRequest;
import com.valvotra.scim.schema.requests.ReplaceGroupRequest;
import com.valvotra.scim.schema.requests.ReplaceUserRequest;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.schema.validation.ScimRequestValidator;
import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Validation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractScimService {

    private static final Logger log = LoggerFactory.getLogger(AbstractScimService.class);

    /**
     * Package-private, so subclasses in this package, such as the v1 service, read the validator
     * and error marshaller directly.
     */
    final ScimRequestValidator requestValidator;
    final ScimErrorMarshaller errorMarshaller;

    public AbstractScimService(ScimRequestValidator requestValidator, ScimErrorMarshaller errorMarshaller) {
        this.requestValidator = requestValidator;
        this.errorMarshaller = errorMarshaller;
    }

    public ScimResponse getUsers(ScimRequestContext ctx) {
        // Search validation takes the whole context and yields at most one error. The create and
        // replace validators take only the request and collect a sequence of errors.
        Validation<ValidationError, SearchRequest> validation = requestValidator.validateSearchRequest(ctx);

        if (validation.isInvalid()) {
            // The single error is wrapped in a one-element list so it goes through the same list
            // form of errorResponse as the multi-error paths.
            return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, List.of(validation.getError()));
        }

        SearchRequest req = validation.get();
        // The marshaller is built only after validation passes, so a rejected search never creates
        // one.
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

        // The validated request is passed to the list marshaller along with the search result, so
        // the list response is built from both. A failed search skips map, and its failure value
        // goes to errorResponse.
        return ctx.getSpi()
                .searchUsers(req)
                .map(sr -> marshaller.userListResponse(req, sr))
                .getOrElseGet(errorMarshaller::errorResponse);
    }

    public ScimResponse getUserById(ScimRequestContext ctx) {
        ScimRequest req = ctx.getScimRequest();
        // A missing resource id throws instead of producing a SCIM error response, so this method
        // must only be reached for paths that carry an id.
        String uid = req.getResourceId().getOrElseThrow(() -> new RuntimeException("??? getUserById without resourceId present on request"));
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

        return ctx.getSpi()
                .getUserById(uid)
                .map(marshaller::userResponse)
                .getOrElseGet(errorMarshaller::errorResponse);
    }

    public ScimResponse createUser(ScimRequestContext ctx) {
        ScimRequest scimRequest = ctx.getScimRequest();
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);
        // All collected validation errors are returned together in one BAD_REQUEST response, not
        // just the first.
        Validation<Seq<ValidationError>, CreateUserRequest> validation = requestValidator.validateCreateUserRequest(scimRequest);

        if (validation.isInvalid()) {
            return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, validation.getError());
        }

        final CreateUserRequest createUserRequest = validation.get();

        // A successful create goes to userCreatedResponse, while replace uses
        // userModifiedResponse, so the two results are marshalled differently.
        return ctx.getSpi().createUser(createUserRequest)
                .map(marshaller::userCreatedResponse)
                .getOrElseGet(errorMarshaller::errorResponse);
    }
    
    public ScimResponse replaceUser(ScimRequestContext ctx) {
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);
        Validation<Seq<ValidationError>, ReplaceUserRequest> validation = requestValidator.validateReplaceUserRequest(ctx.getScimRequest());

        if (validation.isInvalid()) {
            return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, validation.getError());
        }

        final ReplaceUserRequest replaceUserRequest = validation.get();

        // The provider is called only after validation succeeds, so an invalid replace never
        // reaches it.
        return ctx.getSpi().replaceUser(replaceUserRequest)
                .map(marshaller::userModifiedResponse)
                .getOrElseGet(errorMarshaller::errorResponse);
    }

    public ScimResponse deleteUser(ScimRequestContext ctx) {
        ScimRequest req = ctx.getScimRequest();
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);
        String uid = req.getResourceId().getOrElseThrow(() -> new RuntimeException("??? deleteUser without resourceId present on request"));

        // The success value of the delete is ignored: any successful result becomes an empty
        // no-content response.
        return ctx.getSpi()
                .deleteUserById(uid)
                .map(b -> marshaller.noContent())
                .getOrElseGet(errorMarshaller::errorResponse);
    }

    public ScimResponse getGroups(ScimRequestContext ctx) {
        Validation<ValidationError, SearchRequest> validation = requestValidator.validateSearchRequest(ctx);

        if (validation.isInvalid()) {
            return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, List.of(validation.getError()));
        }

        SearchRequest req = validation.get();
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

        // Mirrors getUsers for groups, with the same single-error wrapping and with the request
        // passed alongside the search result.
        return ctx.getSpi()
                .searchGroups(req)
                .map(res -> marshaller.groupListResponse(req, res))
                .getOrElseGet(errorMarshaller::errorResponse);
    }

    public ScimResponse getGroupById(ScimRequestContext ctx) {
        ScimRequest req = ctx.getScimRequest();
        // As in getUserById, an absent group id throws rather than returning an error response.
        String gid = req.getResourceId().getOrElseThrow(() -> new RuntimeException("??? getGroupById without resourceId present on request"));
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

        return ctx.getSpi()
                .getGroupById(gid)
                .map(marshaller::groupResponse)
                .getOrElseGet(errorMarshaller::errorResponse);
    }

    public ScimResponse createGroup(ScimRequestContext ctx) {
        ScimRequest scimRequest = ctx.getScimRequest();
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);
        Validation<Seq<ValidationError>, CreateGroupRequest> validation = requestValidator.validateCreateGroupRequest(scimRequest);

        if (validation.isInvalid()) {
            return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, validation.getError());
        }

        final CreateGroupRequest createGroupRequest = validation.get();

        // A successful create goes to groupCreatedResponse, and any provider failure goes to the
        // shared error marshaller.
        return ctx.getSpi().createGroup(createGroupRequest)
                .map(marshaller::groupCreatedResponse)
                .getOrElseGet(errorMarshaller::errorResponse);
    }
    
    public ScimResponse replaceGroup(ScimRequestContext ctx) {
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);
        Validation<Seq<ValidationError>, ReplaceGroupRequest> validation = requestValidator.validateReplaceGroupRequest(ctx.getScimRequest());

        if (validation.isInvalid()) {
            return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST, validation.getError());
        }

        final ReplaceGroupRequest replaceGroupRequest = validation.get();

        return ctx.getSpi().replaceGroup(replaceGroupRequest)
                .map(marshaller::groupModifiedResponse)
                .getOrElseGet(errorMarshaller::errorResponse);
    }
    
    public ScimResponse deleteGroup(ScimRequestContext ctx) {
        ScimRequest req = ctx.getScimRequest();
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);
        String gid = req.getResourceId().getOrElseThrow(() -> new RuntimeException("??? deleteGroup without resourceId present on request"));

        // As with users, whatever the successful delete returns is discarded in favour of a
        // no-content response.
        return ctx.getSpi()
                .deleteGroupById(gid)
                .map(b -> marshaller.noContent())
                .getOrElseGet(errorMarshaller::errorResponse);
    }
}
