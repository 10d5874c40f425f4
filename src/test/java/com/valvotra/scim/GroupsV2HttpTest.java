/*
 * End-to-end checks of the v2 Groups endpoint on a fresh tenant per test: create, read, list,
 * replace and delete, PATCH of the display name and members, nested groups and name conflicts. Ids
 * come from ScimHttp.createUser and createGroup, and memberIds reduces a group's members to a
 * sorted, comma-joined id string so that assertions do not depend on member order.
 */
package com.valvotra.scim;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static com.valvotra.scim.ScimHttp.patch;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * V2 groups over HTTP.
 */
class GroupsV2HttpTest extends TenantHttpTest {

    /**
     * Sorting makes the result independent of the order in which the server lists members; members
     * b and a give "a,b".
     */
    private static String memberIds(JSONObject group) {
        JSONArray members = group.getJSONArray("members");
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (int i = 0; i < members.length(); i++) {
            ids.add(members.getJSONObject(i).getString("value"));
        }
        java.util.Collections.sort(ids);
        return String.join(",", ids);
    }

    @Test
    void createGetListReplaceDelete() throws Exception {
        String ann = scim.createUser("ann");
        String bob = scim.createUser("bob");
        ScimHttp.Response created = scim.post("v2/Groups", "{\"displayName\":\"Staff\",\"members\":[{\"value\":\"" + ann + "\"}]}");
        assertEquals(201, created.status);
        String id = created.json().getString("id");

        JSONObject got = scim.get("v2/Groups/" + id).json();
        assertEquals("Staff", got.getString("displayName"));
        assertEquals(ann, memberIds(got));
        // Membership is also visible from the user side: the user's groups entry carries the
        // group's displayName as display.
        assertEquals("Staff", scim.get("v2/Users/" + ann).json().getJSONArray("groups").getJSONObject(0).getString("display"));

        JSONObject listed = scim.get("v2/Groups?filter=displayName eq \"Staff\"").json();
        assertEquals(id, listed.getJSONArray("Resources").getJSONObject(0).getString("id"));

        // PUT replaces the whole member list, so ann is gone and only bob remains.
        ScimHttp.Response replaced = scim.call("PUT", "v2/Groups/" + id, "{\"displayName\":\"Crew\",\"members\":[{\"value\":\"" + bob + "\"}]}");
        assertEquals(200, replaced.status);
        assertEquals("Crew", replaced.json().getString("displayName"));
        assertEquals(bob, memberIds(replaced.json()));

        assertEquals(204, scim.call("DELETE", "v2/Groups/" + id, null).status);
        assertEquals(404, scim.get("v2/Groups/" + id).status);
    }

    @Test
    void patchDisplayNameAndMembers() throws Exception {
        String ann = scim.createUser("ann");
        String bob = scim.createUser("bob");
        String cid = scim.createUser("cid");
        String id = scim.createGroup("Staff", ann);

        // Both operations go in one request; the add appends bob and cid to ann.
        assertEquals(204, scim.call("PATCH", "v2/Groups/" + id, patch(
                "{\"op\":\"replace\",\"path\":\"displayName\",\"value\":\"Team\"},"
                + "{\"op\":\"add\",\"path\":\"members\",\"value\":[{\"value\":\"" + bob + "\"},{\"value\":\"" + cid + "\"}]}")).status);
        JSONObject team = scim.get("v2/Groups/" + id).json();
        assertEquals("Team", team.getString("displayName"));
        // The TreeSet orders the three ids by the same natural string order memberIds sorts by, so
        // the joined strings compare equal.
        assertEquals(String.join(",", new java.util.TreeSet<>(java.util.List.of(ann, bob, cid))), memberIds(team));

        // Two remove forms: the first selects members with a value filter in the path, the second
        // lists the members to drop in value.
        scim.call("PATCH", "v2/Groups/" + id, patch("{\"op\":\"remove\",\"path\":\"members[value eq \\\"" + ann + "\\\"]\"}"));
        scim.call("PATCH", "v2/Groups/" + id, patch("{\"op\":\"remove\",\"path\":\"members\",\"value\":[{\"value\":\"" + bob + "\"}]}"));
        assertEquals(cid, memberIds(scim.get("v2/Groups/" + id).json()));

        scim.call("PATCH", "v2/Groups/" + id, patch("{\"op\":\"replace\",\"path\":\"members\",\"value\":[{\"value\":\"" + ann + "\"}]}"));
        assertEquals(ann, memberIds(scim.get("v2/Groups/" + id).json()));

        // An id that names no user or group makes the add fail with 400.
        ScimHttp.Response unknown = scim.call("PATCH", "v2/Groups/" + id, patch("{\"op\":\"add\",\"path\":\"members\",\"value\":[{\"value\":\"nobody\"}]}"));
        assertEquals(400, unknown.status);

        // The first operation sets an empty displayName and is refused; the check that ann is
        // still the only member shows that the valid add of bob in the same request was not
        // applied either.
        ScimHttp.Response refused = scim.call("PATCH", "v2/Groups/" + id, patch("{\"op\":\"replace\",\"path\":\"displayName\",\"value\":\"\"},"
                + "{\"op\":\"add\",\"path\":\"members\",\"value\":[{\"value\":\"" + bob + "\"}]}"));
        assertEquals(400, refused.status);
        assertEquals(ann, memberIds(scim.get("v2/Groups/" + id).json()));
    }

    @Test
    void nestedGroupsAndTakenNames() throws Exception {
        String inner = scim.createGroup("Inner");
        // type Group marks the member as a group, and the response fills in its display from the
        // inner group's name.
        ScimHttp.Response outer = scim.post("v2/Groups", "{\"displayName\":\"Outer\",\"members\":[{\"value\":\"" + inner + "\",\"type\":\"Group\"}]}");
        JSONObject member = outer.json().getJSONArray("members").getJSONObject(0);
        assertEquals("Group", member.getString("type"));
        assertEquals("Inner", member.getString("display"));
        // A second group named Inner conflicts with the first.
        assertEquals(409, scim.post("v2/Groups", "{\"displayName\":\"Inner\"}").status);
    }
}
