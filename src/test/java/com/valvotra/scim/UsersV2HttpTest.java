/*
 * End-to-end checks of the v2 Users endpoint on a fresh tenant per test: the create, read, replace
 * and delete cycle with versions and ETags, list filtering, paging and attribute selection, PATCH
 * with attribute paths, value filters and the enterprise extension, refusal of a stale If-Match
 * version, and uniqueness conflicts on userName and externalId.
 */
package com.valvotra.scim;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static com.valvotra.scim.ScimHttp.patch;
import static com.valvotra.scim.ScimHttp.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * V2 users over HTTP.
 */
class UsersV2HttpTest extends TenantHttpTest {

    @Test
    void createGetReplaceDelete() throws Exception {
        ScimHttp.Response created = scim.post("v2/Users", user("bob"));
        assertEquals(201, created.status);
        String id = created.json().getString("id");
        // The ETag header must carry the same value as meta.version.
        assertEquals(created.json().getJSONObject("meta").getString("version"), created.raw.headers().firstValue("ETag").orElseThrow());

        JSONObject got = scim.get("v2/Users/" + id).json();
        assertEquals("bob", got.getString("userName"));
        assertEquals("bob@example.org", got.getJSONArray("emails").getJSONObject(0).getString("value"));
        // formatted is expected to be built from givenName G and familyName bob, since the request
        // gives none.
        assertEquals("G bob", got.getJSONObject("name").getString("formatted"));

        String replacement = "{\"userName\":\"robert\",\"name\":{\"formatted\":\"Robert\"},\"emails\":[{\"value\":\"r@example.org\"}],\"active\":false}";
        // The current version sent as If-Match lets the replace through; staleIfMatchIsRefused
        // covers an old one.
        ScimHttp.Response replaced = scim.call("PUT", "v2/Users/" + id, replacement, "If-Match", got.getJSONObject("meta").getString("version"));
        assertEquals(200, replaced.status);
        assertEquals("robert", replaced.json().getString("userName"));
        assertFalse(replaced.json().getBoolean("active"));
        // Once the user is renamed, a filter on the old userName matches nobody.
        assertEquals(0, scim.get("v2/Users?filter=userName eq \"bob\"").json().getInt("totalResults"));

        assertEquals(204, scim.call("DELETE", "v2/Users/" + id, null).status);
        assertEquals(404, scim.get("v2/Users/" + id).status);
    }

    @Test
    void listFiltersPagesAndPicksAttributes() throws Exception {
        scim.createUser("ann");
        scim.createUser("bob");
        scim.createUser("cid");

        JSONObject bob = scim.get("v2/Users?filter=userName eq \"bob\"").json();
        assertEquals(1, bob.getInt("totalResults"));
        assertEquals("bob", bob.getJSONArray("Resources").getJSONObject(0).getString("userName"));

        // As the test expects, users come back in creation order, so startIndex 2 with count 1
        // yields only bob, and startIndex is echoed as 2.
        JSONObject page = scim.get("v2/Users?startIndex=2&count=1").json();
        assertEquals(1, page.getJSONArray("Resources").length());
        assertEquals("bob", page.getJSONArray("Resources").getJSONObject(0).getString("userName"));
        assertEquals(2, page.getInt("startIndex"));

        // attributes=userName leaves emails out, while excludedAttributes=emails removes only
        // emails and keeps name.
        JSONObject only = scim.get("v2/Users?filter=userName eq \"ann\"&attributes=userName").json().getJSONArray("Resources").getJSONObject(0);
        assertTrue(only.has("userName"));
        assertFalse(only.has("emails"));
        JSONObject without = scim.get("v2/Users?filter=userName eq \"ann\"&excludedAttributes=emails").json().getJSONArray("Resources").getJSONObject(0);
        assertTrue(without.has("name"));
        assertFalse(without.has("emails"));
    }

    @Test
    void patchAddReplaceRemoveAndManager() throws Exception {
        String id = scim.post("v2/Users", "{\"userName\":\"dan\",\"name\":{\"givenName\":\"Dan\"},\"emails\":[{\"value\":\"d@example.org\",\"type\":\"work\"}],\"userType\":\"Staff\"}")
                .json().getString("id");
        // Four operations in one request: a sub-attribute path, a value filter that selects the
        // work email's value, a path into the enterprise extension by its full schema URN, and a
        // remove.
        ScimHttp.Response patched = scim.call("PATCH", "v2/Users/" + id, patch(
                "{\"op\":\"replace\",\"path\":\"name.givenName\",\"value\":\"Daniel\"},"
                + "{\"op\":\"replace\",\"path\":\"emails[type eq \\\"work\\\"].value\",\"value\":\"daniel@example.org\"},"
                + "{\"op\":\"add\",\"path\":\"urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager.value\",\"value\":\"m-1\"},"
                + "{\"op\":\"remove\",\"path\":\"userType\"}"));
        assertEquals(204, patched.status);

        JSONObject got = scim.get("v2/Users/" + id).json();
        assertEquals("Daniel", got.getJSONObject("name").getString("givenName"));
        assertEquals("daniel@example.org", got.getJSONArray("emails").getJSONObject(0).getString("value"));
        assertFalse(got.has("userType"));
        // The new manager value can be searched by the same full path, which shows the add stored
        // it under the extension.
        JSONObject found = scim.get("v2/Users?filter=urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager.value eq \"m-1\"").json();
        assertEquals(id, found.getJSONArray("Resources").getJSONObject(0).getString("id"));
    }

    @Test
    void staleIfMatchIsRefused() throws Exception {
        String id = scim.createUser("eve");
        // W/"0" does not match the user's version, so both the PUT and the PATCH get 412, and
        // active still being true shows the PATCH was not applied.
        ScimHttp.Response stale = scim.call("PUT", "v2/Users/" + id, user("eve"), "If-Match", "W/\"0\"");
        assertEquals(412, stale.status);
        ScimHttp.Response stalePatch = scim.call("PATCH", "v2/Users/" + id, patch("{\"op\":\"replace\",\"path\":\"active\",\"value\":false}"),
                "If-Match", "W/\"0\"");
        assertEquals(412, stalePatch.status);
        assertTrue(scim.get("v2/Users/" + id).json().getBoolean("active"));
    }

    @Test
    void takenNameOrExternalIdConflicts() throws Exception {
        scim.post("v2/Users", "{\"userName\":\"fay\",\"externalId\":\"x-1\",\"name\":{\"formatted\":\"Fay\"},\"emails\":[{\"value\":\"f@example.org\"}]}");
        // FAY differs from fay only in case and still conflicts, with scimType uniqueness.
        ScimHttp.Response sameName = scim.post("v2/Users", user("FAY"));
        assertEquals(409, sameName.status);
        assertEquals("uniqueness", sameName.json().getString("scimType"));
        // Reusing externalId x-1 under a new userName conflicts as well.
        ScimHttp.Response sameExternalId = scim.post("v2/Users",
                "{\"userName\":\"gus\",\"externalId\":\"x-1\",\"name\":{\"formatted\":\"Gus\"},\"emails\":[{\"value\":\"g@example.org\"}]}");
        assertEquals(409, sameExternalId.status);
        String gus = scim.createUser("gus");
        // Renaming an existing user to a taken name by PUT is refused the same way.
        assertEquals(409, scim.call("PUT", "v2/Users/" + gus, user("fay")).status);
    }
}
