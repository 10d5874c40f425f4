/*
 * End-to-end checks, each on a fresh tenant of the host shared by the class, of the SCIM v1 user
 * and group endpoints, the discovery endpoints of both versions, the methods the servlet refuses,
 * its error statuses and SCIM error types, and the response listener hook. Every request goes
 * through ScimHttp, which adds the tenant's bearer token unless a test builds a raw call without
 * it.
 */
package com.valvotra.scim;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * V1, discovery, refusals, errors and listeners over HTTP.
 */
class EndpointsHttpTest extends TenantHttpTest {

    @Test
    void v1UsersAndGroups() throws Exception {
        // The user is created with the v1 core schema URN, and the response is expected to echo
        // that URN as its first schema.
        ScimHttp.Response created = scim.post("v1/Users",
                "{\"schemas\":[\"urn:scim:schemas:core:1.0\"],\"userName\":\"ann\",\"name\":{\"formatted\":\"Ann\"},\"emails\":[{\"value\":\"a@example.org\"}]}");
        assertEquals(201, created.status);
        String uid = created.json().getString("id");
        assertEquals("urn:scim:schemas:core:1.0", created.json().getJSONArray("schemas").getString(0));
        assertEquals("ann", scim.get("v1/Users/" + uid).json().getString("userName"));
        assertEquals(1, scim.get("v1/Users?filter=userName eq \"ann\"").json().getInt("totalResults"));
        assertEquals("Anna", scim.call("PUT", "v1/Users/" + uid,
                "{\"userName\":\"ann\",\"name\":{\"formatted\":\"Anna\"},\"emails\":[{\"value\":\"a@example.org\"}]}").json()
                .getJSONObject("name").getString("formatted"));

        // The member is the v1 user just created, so the group read below must list that id as its
        // value.
        ScimHttp.Response group = scim.post("v1/Groups", "{\"displayName\":\"Staff\",\"members\":[{\"value\":\"" + uid + "\"}]}");
        assertEquals(201, group.status);
        String gid = group.json().getString("id");
        JSONObject member = scim.get("v1/Groups/" + gid).json().getJSONArray("members").getJSONObject(0);
        assertEquals(uid, member.getString("value"));
        // v1 member entries are expected to carry no $ref attribute.
        assertTrue(!member.has("$ref"));
        assertEquals(1, scim.get("v1/Groups").json().getInt("totalResults"));
        // A v1 PUT carrying only displayName is accepted, and the response holds the new name.
        assertEquals("Crew", scim.call("PUT", "v1/Groups/" + gid, "{\"displayName\":\"Crew\"}").json().getString("displayName"));
        assertEquals(204, scim.call("DELETE", "v1/Groups/" + gid, null).status);
        assertEquals(204, scim.call("DELETE", "v1/Users/" + uid, null).status);
        // After both deletes the user lookup fails; v1 reports the 404 as the code of the first
        // entry of an Errors array.
        assertEquals(404, scim.get("v1/Users/" + uid).json().getJSONArray("Errors").getJSONObject(0).getInt("code"));
    }

    @Test
    void discovery() throws Exception {
        JSONObject config = scim.get("v2/ServiceProviderConfig").json();
        assertTrue(config.getJSONObject("patch").getBoolean("supported"));
        assertTrue(config.getJSONObject("meta").getString("location").endsWith("/" + scim.tenant + "/v2/ServiceProviderConfig"));
        // The v1 discovery path is the plural ServiceProviderConfigs and reports PATCH as
        // unsupported, in line with the 501 that refusals gets for a v1 PATCH.
        assertTrue(!scim.get("v1/ServiceProviderConfigs").json().getJSONObject("patch").getBoolean("supported"));

        JSONObject schemas = scim.get("v2/Schemas").json();
        // v2 lists three schemas with the core User schema first, v1 lists two, and both versions
        // list two resource types, with Group second in v2.
        assertEquals(3, schemas.getInt("totalResults"));
        assertEquals("urn:ietf:params:scim:schemas:core:2.0:User", schemas.getJSONArray("Resources").getJSONObject(0).getString("id"));
        assertEquals(2, scim.get("v1/Schemas").json().getJSONArray("Resources").length());
        assertEquals("Group", scim.get("v2/ResourceTypes").json().getJSONArray("Resources").getJSONObject(1).getString("name"));
        assertEquals(2, scim.get("v1/ResourceTypes").json().getInt("totalResults"));
    }

    @Test
    void refusals() throws Exception {
        // Discovery endpoints are read-only, so POST gets 405; features the servlet does not offer
        // (bulk, /Me, .search and v1 PATCH) get 501 instead.
        assertEquals(405, scim.post("v2/Schemas", "{}").status);
        assertEquals(405, scim.post("v2/ResourceTypes", "{}").status);
        assertEquals(405, scim.post("v2/ServiceProviderConfig", "{}").status);
        assertEquals(405, scim.post("v1/Schemas", "{}").status);
        assertEquals(501, scim.post("v2/Bulk", "{}").status);
        assertEquals(501, scim.get("v2/Me").status);
        assertEquals(501, scim.post("v2/Users/.search", "{}").status);
        assertEquals(501, scim.post("v2/Groups/.search", "{}").status);
        String gid = scim.createGroup("Staff");
        assertEquals(501, scim.call("PATCH", "v1/Groups/" + gid, "{}").status);
    }

    @Test
    void errors() throws Exception {
        // An unknown tenant gives 404 even without credentials, while a known tenant without an
        // Authorization header gives 401.
        assertEquals(404, ScimHttp.raw("GET", scim.base() + "nowhere/v2/Users", null).with().status);
        assertEquals(401, ScimHttp.raw("GET", scim.base() + scim.tenant + "/v2/Users", null).with().status);
        assertEquals(401, scim.call("GET", "v2/Users", null, "Authorization", "Bearer wrong").status);
        // host.tenant is the first tenant of the class host, e.g. t1, so the token t1-other
        // belongs to no tenant and must be refused.
        assertEquals(401, scim.call("GET", "v2/Users", null, "Authorization", "Bearer " + host.tenant + "-other").status);
        // A version with no resource after it is a bad request.
        assertEquals(400, scim.get("v2").status);

        // An operator with no value fails to parse and is reported as invalidFilter.
        ScimHttp.Response badFilter = scim.get("v2/Users?filter=userName eq");
        assertEquals(400, badFilter.status);
        assertEquals("invalidFilter", badFilter.json().getString("scimType"));
        // A userName containing a space is refused as invalidValue, while a body that is not JSON
        // gives a plain 400.
        ScimHttp.Response badBody = scim.post("v2/Users", "{\"userName\":\"a b\",\"name\":{\"formatted\":\"A\"},\"emails\":[{\"value\":\"a@example.org\"}]}");
        assertEquals(400, badBody.status);
        assertEquals("invalidValue", badBody.json().getString("scimType"));
        assertEquals(400, scim.post("v2/Users", "not json").status);
        // The co operator is refused as well, with the same invalidFilter type.
        ScimHttp.Response unsupported = scim.get("v2/Users?filter=userName co \"a\"");
        assertEquals(400, unsupported.status);
        assertEquals("invalidFilter", unsupported.json().getString("scimType"));
        assertEquals(404, scim.get("v2/Groups/nope").status);
        assertEquals(404, scim.call("DELETE", "v2/Users/nope", null).status);
    }

    @Test
    void listenersGetEachAuthenticatedResponse() throws Exception {
        CopyOnWriteArrayList<String> seen = new CopyOnWriteArrayList<>();
        // The listener is registered for the whole process, so it keeps only requests of this
        // test's tenant.
        ScimLib.registerListener((req, res) -> {
            if (scim.tenant.equals(req.getTenantId())) {
                seen.add(req.getMethod() + " " + req.getResource() + " " + res.getStatus().intValue());
            }
        });
        scim.createUser("ann");
        scim.get("v2/Users/nope");
        // This call is sent without a token; the expected list holds only the two authenticated
        // calls, so the 401 response must not reach listeners.
        ScimHttp.raw("GET", scim.base() + scim.tenant + "/v2/Users", null).with();
        assertEquals(java.util.List.of("POST USERS 201", "GET USERS 404"), seen);
    }
}
