/*
 * End-to-end checks of how the servlet reads and routes requests: unknown versions and resources,
 * UTF-8 bodies, collection paths used with by-id methods, missing or broken bodies, filter syntax
 * and paging, user PATCH without a path, member PATCH entries without a value, and externalId
 * handling. Each test gets a fresh tenant, so counts such as totalResults depend only on the users
 * that test creates.
 */
package com.valvotra.scim;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static com.valvotra.scim.ScimHttp.patch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Request parsing, charsets, routing, search, paging and PATCH over HTTP.
 */
class RequestHandlingHttpTest extends TenantHttpTest {

    @Test
    void unknownVersionOrResourceIsABadRequest() throws Exception {
        // A version past v2 and an unknown resource name are both refused as invalidPath.
        for (String path : new String[] {"v3/Users", "v2/Foo"}) {
            ScimHttp.Response response = scim.get(path);
            assertEquals(400, response.status, path);
            assertEquals("invalidPath", response.json().getString("scimType"));
        }
    }

    @Test
    void bodiesAreUtf8() throws Exception {
        String body = "{\"userName\":\"zoë\",\"name\":{\"formatted\":\"Zoë Łukasz 名前\"},\"emails\":[{\"value\":\"z@example.org\"}]}";
        // Built by hand so the body goes out as explicit UTF-8 bytes and the reply is decoded from
        // bytes the same way; the token follows the token-<tenant> form that ScimHttp.tenant
        // registers.
        HttpRequest request = HttpRequest.newBuilder(URI.create(scim.base() + scim.tenant + "/v2/Users"))
                .header("Authorization", "Bearer token-" + scim.tenant)
                .header("Content-Type", "application/scim+json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.getBytes(StandardCharsets.UTF_8))).build();
        HttpResponse<byte[]> created = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
        JSONObject json = new JSONObject(new String(created.body(), StandardCharsets.UTF_8));
        assertEquals("zoë", json.getString("userName"));
        assertEquals("Zoë Łukasz 名前", json.getJSONObject("name").getString("formatted"));
    }

    @Test
    void requestsWithoutAnIdAreNotRoutedToByIdHandlers() throws Exception {
        // Without an id these methods name no resource, so they get 400 on both versions; with an
        // id, a v1 PATCH gets 501 instead.
        assertEquals(400, scim.call("DELETE", "v2/Users", null).status);
        assertEquals(400, scim.call("PUT", "v2/Users", ScimHttp.user("ann")).status);
        assertEquals(400, scim.call("PATCH", "v2/Groups", patch("{\"op\":\"replace\",\"path\":\"displayName\",\"value\":\"x\"}")).status);
        assertEquals(400, scim.call("DELETE", "v1/Groups", null).status);
        String id = scim.createUser("ann");
        assertEquals(501, scim.call("PATCH", "v1/Users/" + id, "{}").status);
    }

    @Test
    void replaceWithoutABodyIsABadRequest() throws Exception {
        String id = scim.createUser("ann");
        // A null body makes ScimHttp send no body, and the detail names the empty body; the
        // truncated JSON sent to the group is a 400 as well.
        ScimHttp.Response empty = scim.call("PUT", "v2/Users/" + id, null);
        assertEquals(400, empty.status);
        assertTrue(empty.json().getString("detail").contains("Empty JSON request body"));
        assertEquals(400, scim.call("PUT", "v2/Groups/" + scim.createGroup("Staff"), "{oops").status);
    }

    @Test
    void filtersAndPaging() throws Exception {
        // The closing parenthesis has no opening one, and the filter is refused as invalidFilter.
        assertEquals("invalidFilter", scim.get("v2/Users?filter=userName eq \"a\" )").json().getString("scimType"));
        scim.createUser("ann");
        scim.createUser("bob");
        scim.createUser("cid");
        // Enclosing parentheses are accepted, and the operator matches without regard to case
        // (EQ).
        assertEquals("bob", scim.get("v2/Users?filter=(userName eq \"bob\")").json().getJSONArray("Resources").getJSONObject(0).getString("userName"));
        String staff = scim.createGroup("Staff");
        assertEquals(staff, scim.get("v2/Groups?filter=displayName EQ \"Staff\"").json().getJSONArray("Resources").getJSONObject(0).getString("id"));

        // With three users, count=2 returns two; startIndex is 1-based, so startIndex=3 starts at
        // the third user, cid, and only one is left, which makes itemsPerPage 1, the number
        // returned rather than the count asked for.
        JSONObject first = scim.get("v2/Users?count=2").json();
        assertEquals(3, first.getInt("totalResults"));
        assertEquals(2, first.getInt("itemsPerPage"));
        JSONObject last = scim.get("v2/Users?startIndex=3&count=2").json();
        assertEquals(3, last.getInt("totalResults"));
        assertEquals(1, last.getInt("itemsPerPage"));
        assertEquals("cid", last.getJSONArray("Resources").getJSONObject(0).getString("userName"));
    }

    @Test
    void patchWithoutAPathActsOnTheUser() throws Exception {
        String id = scim.createUser("ann");
        // With no path, each value object is applied to the user itself: active becomes false and
        // userType is added.
        assertEquals(204, scim.call("PATCH", "v2/Users/" + id, patch("{\"op\":\"replace\",\"value\":{\"active\":false}},"
                + "{\"op\":\"add\",\"value\":{\"userType\":\"Contractor\"}}")).status);
        JSONObject user = scim.get("v2/Users/" + id).json();
        assertFalse(user.getBoolean("active"));
        assertEquals("Contractor", user.getString("userType"));
        // No attribute named $ may appear on the stored user.
        assertFalse(user.has("$"));
    }

    @Test
    void memberPatchesTakeOnlyWhatTheyName() throws Exception {
        String ann = scim.createUser("ann");
        String bob = scim.createUser("bob");
        String id = scim.createGroup("Staff", ann);
        // The second entry has no value; the test expects it to be skipped rather than to fail the
        // request, leaving ann and bob.
        assertEquals(204, scim.call("PATCH", "v2/Groups/" + id, patch(
                "{\"op\":\"add\",\"path\":\"members\",\"value\":[{\"value\":\"" + bob + "\"},{\"display\":\"x\"}]}")).status);
        assertEquals(2, scim.get("v2/Groups/" + id).json().getJSONArray("members").length());

        // The display filter selects bob's entry, while ann's entry stays.
        assertEquals(204, scim.call("PATCH", "v2/Groups/" + id, patch("{\"op\":\"remove\",\"path\":\"members[display eq \\\"bob\\\"]\"}")).status);
        JSONObject group = scim.get("v2/Groups/" + id).json();
        assertEquals(1, group.getJSONArray("members").length());
        assertEquals(ann, group.getJSONArray("members").getJSONObject(0).getString("value"));
    }

    @Test
    void absentExternalIdStaysAbsent() throws Exception {
        // Responses for resources created without an externalId must omit the attribute.
        assertFalse(scim.post("v2/Users", ScimHttp.user("ann")).json().has("externalId"));
        assertFalse(scim.post("v2/Users", ScimHttp.user("bob")).json().has("externalId"));
        assertFalse(scim.post("v2/Groups", "{\"displayName\":\"Staff\"}").json().has("externalId"));
        String id = scim.createUser("cid");
        // substring(1) drops the opening brace of the user JSON so that id can be put in front as
        // the first field; an id that differs from the one in the URL is refused with this exact
        // detail.
        ScimHttp.Response mismatch = scim.call("PUT", "v2/Users/" + id, "{\"id\":\"xyz\"," + ScimHttp.user("cid").substring(1));
        assertEquals("id 'xyz' in payload does not match URL resource identifier (" + id + ")", mismatch.json().getString("detail"));
    }
}
