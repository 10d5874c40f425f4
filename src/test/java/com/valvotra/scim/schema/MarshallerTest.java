/*
 * Renders fixed ScimUser and ScimGroup values as v1.1 and v2 JSON through
 * ScimResponseMarshallerFactory. It checks schema URNs, meta fields, locations, group and member
 * types, attribute selection and error bodies. context builds a ScimRequestContext over a
 * java.lang.reflect.Proxy HttpServletRequest that answers only the few methods listed and returns
 * null for every other call. Locations come from that request's scheme, server name and request
 * URI. The error marshallers need only a version.
 */
package com.valvotra.scim.schema;

import com.atlassian.json.jsonorg.JSONObject;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.valvotra.scim.HttpRequestInfo;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimResource;
import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.ScimResponseCode;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.schema.marshaller.ScimResponseMarshallerFactory;
import com.valvotra.scim.schema.validation.ScimRequestValidatorV2;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.schema.vo.ScimCommonAttr;
import com.valvotra.scim.schema.vo.ScimGroup;
import com.valvotra.scim.schema.vo.ScimGroupMember;
import com.valvotra.scim.schema.vo.ScimName;
import com.valvotra.scim.schema.vo.ScimUser;
import com.valvotra.scim.schema.vo.ScimUserEnterpriseAttrs;
import com.valvotra.scim.schema.vo.ScimUserGroup;
import com.valvotra.scim.spi.SpiError;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * v1 and v2 JSON of users, groups and errors.
 */
class MarshallerTest {

    /**
     * USER has externalId e-1, two different instants for created and lastModified, one direct
     * group g-1, and manager m-1.
     */
    private static final ScimUser USER = new ScimUser(
            new ScimCommonAttr("u-1", Option.of("e-1"), Instant.parse("2024-01-01T00:00:00Z"), Instant.parse("2024-02-01T00:00:00Z")),
            new ScimName("Ann Lee", "Lee", "Ann"), "ann", "a@x.org", true, new ScimUserEnterpriseAttrs(Option.of("m-1")),
            List.of(new ScimUserGroup("g-1", "Staff", ScimUserGroup.Type.DIRECT)), Option.none());

    private static final ScimGroup GROUP = new ScimGroup(
            new ScimCommonAttr("g-1", Option.none(), Instant.parse("2024-01-01T00:00:00Z"), Instant.parse("2024-01-01T00:00:00Z")),
            "Staff", List.of(new ScimGroupMember("u-1", "ann"), new ScimGroupMember("g-2", "Inner", ScimResource.GROUPS)));

    private static ScimRequestContext context(ScimVersion version, Map<String, String[]> parameters) {
        // Each location is the scheme, server name and request URI base up to the version segment,
        // followed by the resource and id; port 443 with https is not written into it.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(MarshallerTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getMethod" -> "GET";
                    case "getScheme" -> "https";
                    case "getRequestURI" -> "/jira/plugins/servlet/scim/t1/" + version.pathValue() + "/Users";
                    case "getServerPort" -> 443;
                    case "getServerName" -> "example.org";
                    case "getHeaderNames" -> Collections.emptyEnumeration();
                    case "getParameterMap" -> parameters;
                    default -> null;
                });
        ScimRequest scimRequest = new ScimRequest(version, "t1", ScimResource.USERS, Option.none(),
                new HttpRequestInfo(new HttpServletRequestFacade(request)), Option.none());
        return new ScimRequestContext(scimRequest, null);
    }

    private static JSONObject json(ScimResponse response) {
        return response.getResponseJson().get();
    }

    @Test
    void v2Json() {
        ScimRequestContext ctx = context(ScimVersion.V2_0, Map.of());
        JSONObject user = json(ScimResponseMarshallerFactory.responseMarshaller(ctx).userResponse(USER));
        assertEquals("urn:ietf:params:scim:schemas:core:2.0:User", user.getJSONArray("schemas").getString(0));
        assertEquals("https://example.org/jira/plugins/servlet/scim/t1/v2/Users/u-1", user.getJSONObject("meta").getString("location"));
        assertEquals("User", user.getJSONObject("meta").getString("resourceType"));
        // lastModified comes from the second instant, and meta.version is the user's weak ETag.
        assertEquals("2024-02-01T00:00:00Z", user.getJSONObject("meta").getString("lastModified"));
        assertEquals(USER.weakEtag(), user.getJSONObject("meta").getString("version"));
        org.json.JSONObject group = user.getJSONArray("groups").getJSONObject(0);
        // The group type is rendered in lower case, and "$ref" is built like the location but
        // under Groups.
        assertEquals("direct", group.getString("type"));
        assertEquals("https://example.org/jira/plugins/servlet/scim/t1/v2/Groups/g-1", group.getString("$ref"));
        assertEquals("m-1", user.getJSONObject("urn:ietf:params:scim:schemas:extension:enterprise:2.0:User")
                .getJSONObject("manager").getString("value"));

        // a user's JSON validates again as a replace request, as PATCH does with it
        assertEquals(USER.getGroups(), new ScimRequestValidatorV2().validateReplaceUserRequest(Option.of(user), "u-1", Option.none()).get().getGroups());

        JSONObject groupJson = json(ScimResponseMarshallerFactory.responseMarshaller(ctx).groupResponse(GROUP));
        // An externalId of Option.none() leaves out the key entirely.
        assertFalse(groupJson.has("externalId"));
        assertEquals("Group", groupJson.getJSONArray("members").getJSONObject(1).getString("type"));
        // simpleListResponse maps each item with the given function; an empty object is enough
        // here because only the ListResponse envelope is checked.
        JSONObject list = json(ScimResponseMarshallerFactory.responseMarshaller(ctx).simpleListResponse(List.of(GROUP), g -> new JSONObject()));
        assertEquals("urn:ietf:params:scim:api:messages:2.0:ListResponse", list.getJSONArray("schemas").getString(0));

        JSONObject picked = json(ScimResponseMarshallerFactory.responseMarshaller(context(ScimVersion.V2_0,
                Map.of("attributes", new String[] {"userName"}))).userResponse(USER));
        // Asking for userName keeps id and meta as well, and drops emails and the enterprise
        // extension.
        assertTrue(picked.has("userName") && picked.has("id") && picked.has("meta"));
        assertFalse(picked.has("emails") || picked.has("urn:ietf:params:scim:schemas:extension:enterprise:2.0:User"));
    }

    @Test
    void v1Json() {
        ScimRequestContext ctx = context(ScimVersion.V1_1, Map.of());
        ScimResponse created = ScimResponseMarshallerFactory.responseMarshaller(ctx).userCreatedResponse(USER);
        // A v1 create answers CREATED and sends the weak ETag as the single ETag header value.
        assertEquals(ScimResponseCode.CREATED, created.getStatus());
        assertEquals(List.of(USER.weakEtag()), created.getResponseHeaders().get("ETag").get());
        JSONObject user = json(created);
        assertEquals("urn:scim:schemas:core:1.0", user.getJSONArray("schemas").getString(0));
        assertEquals("https://example.org/jira/plugins/servlet/scim/t1/v1/Users/u-1", user.getJSONObject("meta").getString("location"));
        // v1 JSON has no resourceType in meta, no type on group entries, and puts the enterprise
        // extension under its v1 URN.
        assertFalse(user.getJSONObject("meta").has("resourceType"));
        assertFalse(user.getJSONArray("groups").getJSONObject(0).has("type"));
        assertTrue(user.has("urn:scim:schemas:extension:enterprise:1.0"));
    }

    @Test
    void errors() {
        JSONObject v2 = json(ScimResponseMarshallerFactory.errorMarshaller(ScimVersion.V2_0).errorResponse(SpiError.USER_ALREADY_EXISTS));
        // v2 writes the status as the string "409" and adds scimType only for errors that have
        // one; USER_NOT_FOUND has none.
        assertEquals("409", v2.getString("status"));
        assertEquals("uniqueness", v2.getString("scimType"));
        assertFalse(json(ScimResponseMarshallerFactory.errorMarshaller(ScimVersion.V2_0).errorResponse(SpiError.USER_NOT_FOUND)).has("scimType"));

        List<ValidationError> errors = List.of(new ValidationError(ScimErrorType.INVALID_PATH, "first"), new ValidationError(ScimErrorType.INVALID_VALUE, "second"));
        JSONObject v2Validation = json(ScimResponseMarshallerFactory.errorMarshaller(ScimVersion.V2_0).errorResponse(ScimResponseCode.BAD_REQUEST, errors));
        // With several validation errors, v2 reports only the first one's type and detail.
        assertEquals("invalidPath", v2Validation.getString("scimType"));
        assertEquals("first", v2Validation.getString("detail"));

        ScimResponse v1 = ScimResponseMarshallerFactory.errorMarshaller(ScimVersion.V1_1).errorResponse(ScimResponseCode.BAD_REQUEST, errors);
        assertEquals(List.of("application/json"), v1.getResponseHeaders().get("Content-Type").get());
        JSONObject v1Json = json(v1);
        // v1 lists every error in "Errors", each with its code as the string "400", and sets the
        // JSON content type.
        assertEquals(2, v1Json.getJSONArray("Errors").length());
        assertEquals("400", v1Json.getJSONArray("Errors").getJSONObject(1).getString("code"));
        // The overload that takes a string puts that text into the error's description.
        assertEquals("NOT_FOUND", json(ScimResponseMarshallerFactory.errorMarshaller(ScimVersion.V1_1).errorResponse(ScimResponseCode.NOT_FOUND, "NOT_FOUND"))
                .getJSONArray("Errors").getJSONObject(0).getString("description"));
    }
}
