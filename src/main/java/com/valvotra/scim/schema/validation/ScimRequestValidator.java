/*
 * Declares the checks that turn incoming SCIM request input into typed request objects or into
 * validation errors, using vavr Validation. Search checking reports a single ValidationError.
 * Create and replace checking report a Seq of errors, so several problems can come back together.
 * Create and replace each come in two forms. One takes an optional JSON body, and for replace also
 * a resource id and an optional version. The other takes the whole ScimRequest.
 */
package com.valvotra.scim.schema.validation;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.schema.requests.CreateGroupRequest;
import com.valvotra.scim.schema.requests.CreateUserRequest;
import com.valvotra.scim.schema.requests.ReplaceGroupRequest;
import com.valvotra.scim.schema.requests.ReplaceUserRequest;
import com.valvotra.scim.schema.requests.SearchRequest;

import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Validation;

public interface ScimRequestValidator {
    /**
     * Unlike every other method here, a failure carries exactly one error rather than a sequence.
     */
    Validation<ValidationError, SearchRequest> validateSearchRequest(
            ScimRequestContext requestCtx);

    Validation<Seq<ValidationError>, CreateUserRequest> validateCreateUserRequest(
            Option<JSONObject> json);

    Validation<Seq<ValidationError>, CreateGroupRequest> validateCreateGroupRequest(
            Option<JSONObject> json);

    Validation<Seq<ValidationError>, ReplaceUserRequest> validateReplaceUserRequest(
            Option<JSONObject> json, String resourceId, Option<String> ifMatchVersion);

    Validation<Seq<ValidationError>, ReplaceGroupRequest> validateReplaceGroupRequest(
            Option<JSONObject> json, String resourceId, Option<String> ifMatchVersion);

    Validation<Seq<ValidationError>, CreateUserRequest> validateCreateUserRequest(ScimRequest req);

    Validation<Seq<ValidationError>, CreateGroupRequest> validateCreateGroupRequest(ScimRequest req);

    Validation<Seq<ValidationError>, ReplaceGroupRequest> validateReplaceGroupRequest(ScimRequest req);

    Validation<Seq<ValidationError>, ReplaceUserRequest> validateReplaceUserRequest(ScimRequest req);
}
