/*
 * Runs a SCIM server over HTTP through ScimHttp to check two mechanisms. Groups whose display name
 * carries the configured shadow prefix are stored under a derived storage name, yet are filtered,
 * fetched and kept unique by display name. AtlassianUserRepository keeps user attributes in a
 * cache that is written to a file guarded by a sibling ".lock" file and can be read back from it.
 * Later directory changes stay hidden until the matching invalidate or clear call is made. The
 * servlet method shows the file written when the server stops and read again after a restart.
 */
package com.valvotra.scim.atlassian;

import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.valvotra.scim.ScimHttp;
import com.valvotra.scim.atlassian.policy.ScimGroupPolicy;
import com.valvotra.scim.atlassian.policy.ShadowGroupNames;
import com.valvotra.scim.atlassian.repository.AtlassianUserRepository;

import io.vavr.control.Option;

import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Shadow groups, and the user attribute cache and its file.
 */
class ShadowGroupAndCacheTest {

    @Test
    void shadowGroupIsStoredUnderItsStorageNameAndFoundByDisplayName() throws Exception {
        // "shadow-Team" differs from the prefix "Shadow-" in case yet is stored as a shadow group
        // with its display name in an attribute.
        ScimHttp scim = ScimHttp.start(Option.of("Shadow-"));
        String id = scim.createGroup("shadow-Team");
        String storageName = ShadowGroupNames.storageName("Shadow-", "shadow-Team");
        GroupWithAttributes stored = scim.host.directoryManager.findGroupWithAttributesByName(scim.directory.getId(), storageName);
        assertEquals("shadow-Team", stored.getValue("ksso.scim.shadow.displayName"));

        JSONObject found = scim.get("v2/Groups?filter=displayName eq \"shadow-Team\"").json();
        assertEquals(1, found.getInt("totalResults"));
        assertEquals(id, found.getJSONArray("Resources").getJSONObject(0).getString("id"));
        assertEquals("shadow-Team", scim.get("v2/Groups/" + id).json().getString("displayName"));
        // Posting the same display name again answers 409, so uniqueness is checked on the display
        // name, not only on the storage name.
        assertEquals(409, scim.post("v2/Groups", "{\"displayName\":\"shadow-Team\"}").status);
        // A plain "Team" does not clash with the shadow group, giving two groups in all.
        scim.createGroup("Team");
        assertEquals(2, scim.get("v2/Groups").json().getInt("totalResults"));
    }

    @Test
    void cacheIsWrittenUnderItsLockAndReadBackFromItsFile() throws Exception {
        ScimHttp scim = ScimHttp.start(Option.none());
        scim.post("v2/Users", "{\"userName\":\"ann\",\"externalId\":\"x-1\",\"name\":{\"formatted\":\"Ann\"},\"emails\":[{\"value\":\"a@example.org\"}]}");
        String bob = scim.createUser("bob");
        long dir = scim.directory.getId();
        // "new-folder" does not exist yet; readAllUsersIntoCache(true, true) must create it before
        // writing the file.
        Path file = scim.home().resolve("new-folder").resolve("acme.cache");

        AtlassianUserRepository writer = new AtlassianUserRepository(scim.host.hostApp, scim.directory, ScimGroupPolicy.NONE, file);
        writer.readAllUsersIntoCache(true, true);
        assertTrue(Files.exists(file), "the file's folder is created");
        // The lock file is gone once the write finishes.
        assertFalse(Files.exists(Path.of(file + ".lock")));
        Files.delete(file);
        // A lock file that already exists makes considerCacheFileWrite skip the write; after the
        // lock is deleted the same call writes.
        Files.createFile(Path.of(file + ".lock"));
        writer.considerCacheFileWrite();
        assertFalse(Files.exists(file), "a fresh lock file holds the write off");
        Files.delete(Path.of(file + ".lock"));
        writer.considerCacheFileWrite();
        assertTrue(Files.exists(file));

        // the directory changes; a repository reading the file still sees what was written
        scim.host.directoryManager.storeUserAttributes(dir, "ann", Map.of("ksso.scim.extId", Set.of("x-2")));
        // Built over the file written above, this reader serves ann's old externalId "x-1" even
        // though the directory now holds "x-2".
        AtlassianUserRepository reader = new AtlassianUserRepository(scim.host.hostApp, scim.directory, ScimGroupPolicy.NONE, file);
        reader.readAllUsersIntoCache(false, false);
        String ann = reader.searchUsers(new com.valvotra.scim.schema.requests.SearchRequest()).get().getResults()
                .find(u -> u.getUserName().equals("ann")).get().getId();
        assertEquals("x-1", reader.getUserById(ann).get().getExternalId().get());
        // bob was created with only a user name, so he has neither an externalId nor enterprise
        // attributes.
        assertTrue(reader.getUserById(bob).get().getExternalId().isEmpty());
        assertFalse(reader.getUserById(bob).get().getEnterpriseAttr().isDefined());

        // Invalidating one username forces a fresh read for ann, which now sees "x-2".
        reader.invalidateUserAttributeCache("ann");
        assertEquals("x-2", reader.getUserById(ann).get().getExternalId().get());

        scim.host.directoryManager.renameUser(dir, "bob", "rob");
        // The SCIM-id-to-username cache still maps bob's id to "bob", so the lookup fails (Left)
        // until that entry is invalidated.
        assertTrue(reader.getUserById(bob).isLeft(), "the id still points at the old name");
        reader.invalidateUserScimIdToUsernameCache(bob);
        assertEquals("rob", reader.getUserById(bob).get().getUserName());

        scim.host.directoryManager.storeUserAttributes(dir, "ann", Map.of("ksso.scim.extId", Set.of("x-3")));
        // Clearing drops every cached attribute entry, so the next read sees "x-3".
        reader.clearUserAttributeCache();
        assertEquals("x-3", reader.getUserById(ann).get().getExternalId().get());
    }

    @Test
    void servletWritesTheCacheFileAtStopAndReadsItAfterARestart() throws Exception {
        ScimHttp scim = ScimHttp.start(Option.none());
        String oldBob = scim.createUser("bob");
        // The file is named user-attributes-<tenant>.cache inside the home's "scim" folder.
        Path file = scim.home().resolve("scim").resolve("user-attributes-" + scim.tenant + ".cache");
        // Deleting it first means the file found after the restart can only have been written when
        // the old servlet stopped.
        Files.delete(file);
        scim = scim.restart();
        assertEquals(Set.of("bob"), cachedUserNames(file), "written when the servlet is destroyed");

        // the new host's directory is empty; the first request reads the file and writes it again
        assertEquals(0, scim.get("v2/Users").json().getInt("totalResults"));
        // Stopping the restarted server writes the file again, still holding bob, because the
        // cache was loaded from the file rather than from the empty directory.
        Files.delete(file);
        scim.server.stop();
        assertEquals(Set.of("bob"), cachedUserNames(file));

        scim = scim.restart();
        String newBob = scim.createUser("bob");
        // The re-created bob gets a new SCIM id, so the old id now answers 404.
        assertEquals(404, scim.get("v2/Users/" + oldBob).status, "the cached name now carries another SCIM id");
        assertEquals(newBob, scim.get("v2/Users/" + newBob).json().getString("id"));
    }

    /**
     * The file holds a Java-serialized Map keyed by user name; only its keys are read.
     */
    private static Set<?> cachedUserNames(Path file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
            return ((Map<?, ?>) in.readObject()).keySet();
        }
    }
}
