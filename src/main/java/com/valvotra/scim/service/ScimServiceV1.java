/*
 * Provides the version 1 SCIM service by fixing the v1 validator and error marshaller into the
 * shared base and adding endpoints the base lacks. The user and group overrides delegate unchanged
 * to the base, so those operations follow the base flow exactly. Patch requests always get a
 * NOT_IMPLEMENTED error. Three discovery endpoints build fixed JSON documents, two in code and one
 * from bundled schema files, and each is returned through the marshaller chosen for the request
 * context.
 */
package com.valvotra.scim.service;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.ScimResponseCode;
import com.valvotra.scim.schema.marshaller.ScimErrorMarshallerV1;
import com.valvotra.scim.schema.marshaller.ScimResponseMarshaller;
import com.valvotra.scim.schema.marshaller.ScimResponseMarshallerFactory;
import com.valvotra.scim.schema.validation.ScimRequestValidatorV1;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class ScimServiceV1 extends AbstractScimService {

    /**
     * Takes no arguments: every instance gets its own new v1 validator and error marshaller, held
     * in the base fields.
     */
    public ScimServiceV1() {
        super(new ScimRequestValidatorV1(), new ScimErrorMarshallerV1());
    }

    /**
     * Each override only calls the base method. To change one operation for v1, replace its body
     * here; editing the base instead would change it for every user of the base class.
     */
    @Override
    public ScimResponse getUsers(ScimRequestContext ctx) {
        return super.getUsers(ctx);
    }

    @Override
    public ScimResponse getGroups(ScimRequestContext ctx) {
        return super.getGroups(ctx);
    }

    @Override
    public ScimResponse getGroupById(ScimRequestContext ctx) {
        return super.getGroupById(ctx);
    }

    @Override
    public ScimResponse getUserById(ScimRequestContext ctx) {
        return super.getUserById(ctx);
    }

    @Override
    public ScimResponse createUser(ScimRequestContext ctx) {
        return super.createUser(ctx);
    }

    @Override
    public ScimResponse createGroup(ScimRequestContext ctx) {
        return super.createGroup(ctx);
    }

    @Override
    public ScimResponse replaceGroup(ScimRequestContext ctx) {
        return super.replaceGroup(ctx);
    }

    @Override
    public ScimResponse replaceUser(ScimRequestContext ctx) {
        return super.replaceUser(ctx);
    }

    /**
     * v1 doesn't support PATCH, as getServiceProviderConfigs says.
     */
    public ScimResponse patchUser(ScimRequestContext ctx) {
        // The request is never read. The error goes through the plain-message form of
        // errorResponse rather than a list of validation errors.
        return errorMarshaller.errorResponse(ScimResponseCode.NOT_IMPLEMENTED, "Endpoint not implemented");
    }

    @Override
    public ScimResponse deleteUser(ScimRequestContext ctx) {
        return super.deleteUser(ctx);
    }

    @Override
    public ScimResponse deleteGroup(ScimRequestContext ctx) {
        return super.deleteGroup(ctx);
    }

    public ScimResponse getServiceProviderConfigs(ScimRequestContext ctx) {
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

        // The advertised capabilities must stay in step with the service: patch is reported
        // unsupported, matching patchUser. Filtering is the only optional feature reported as
        // supported, and a single bearer token scheme is marked primary.
        JSONObject config = new JSONObject()
                .put("schemas", new JSONArray().put("urn:scim:schemas:core:1.0"))
                .put("documentationUrl", "https://vendor-docs.example/wiki/")
                .put("patch", new JSONObject().put("supported", false))
                .put("bulk", new JSONObject()
                        .put("supported", false)
                        .put("maxOperations", 0)
                        .put("maxPayloadSize", 0))
                .put("filter", new JSONObject()
                        .put("supported", true)
                        .put("maxResults", -1))
                .put("changePassword", new JSONObject().put("supported", false))
                .put("sort", new JSONObject().put("supported", false))
                .put("etag", new JSONObject().put("supported", false))
                .put("xmlDataFormat", new JSONObject().put("supported", false))
                .put("authenticationSchemes", new JSONArray().put(new JSONObject()
                        .put("type", "bearertoken")
                        .put("name", "OAuth Bearer Token")
                        .put("description", "Authentication Scheme using the OAuth Bearer Token Standard")
                        .put("primary", true)));

        return marshaller.jsonResponse(config);
    }

    public ScimResponse getSchemas(ScimRequestContext ctx) {
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

        // Both streams are opened from the classpath root, as the leading slash indicates.
        // Try-with-resources closes both even when reading or parsing fails.
        try (InputStream usersInputstream = this.getClass().getResourceAsStream("/schemas/schema-users-v1.json");
             InputStream groupsInputstream = this.getClass().getResourceAsStream("/schemas/schema-groups-v1.json")) {
            // Each file is read whole as UTF-8 text and parsed into a JSON object that is placed
            // unchanged into the list.
            JSONObject userSchema = new JSONObject(
                    IOUtils.toString(usersInputstream, StandardCharsets.UTF_8.displayName()));
            JSONObject groupSchema = new JSONObject(
                    IOUtils.toString(groupsInputstream, StandardCharsets.UTF_8.displayName()));

            // totalResults is a fixed 2 that matches the two schemas in Resources, so adding a
            // schema means changing both.
            JSONObject schemas = new JSONObject()
                    .put("schemas", new JSONArray()
                            .put("urn:scim:schemas:core:1.0")
                            .put("urn:scim:schemas:core:1.0:ListResponse"))
                    .put("totalResults", 2)
                    .put("Resources", new JSONArray()
                            .put(userSchema)
                            .put(groupSchema));

            return marshaller.jsonResponse(schemas);
        } catch (IOException e) {
            // A read failure is rethrown unchecked, so the caller gets an exception instead of a
            // SCIM error response.
            throw new RuntimeException("Couldn't read internal schema file", e);
        }
    }

    public ScimResponse getResourceTypes(ScimRequestContext ctx) {
        ScimResponseMarshaller marshaller = ScimResponseMarshallerFactory.responseMarshaller(ctx);

        // As in getSchemas, totalResults is hard-coded to the two entries below and must change
        // with them. Both resource types name the same core schema URN.
        JSONObject resourceTypes = new JSONObject()
                .put("schemas", new JSONArray().put("urn:scim:schemas:core:1.0"))
                .put("totalResults", 2)
                .put("Resources", new JSONArray()
                        .put(new JSONObject()
                                .put("schema", "urn:scim:schemas:core:1.0")
                                .put("name", "User")
                                .put("endpoint", "/Users"))
                        .put(new JSONObject()
                                .put("schema", "urn:scim:schemas:core:1.0")
                                .put("name", "Group")
                                .put("endpoint", "/Groups")));

        return marshaller.jsonResponse(resourceTypes);
    }
}
