/*
 * Runs a ScimHostApp against a freshly built host for each application string and checks every
 * effect through the host's directory and application managers as well as through the host app.
 * The covered operations are adding directories, looking them up by tenant id, renaming them,
 * resetting allowed operations, searching, removing and restoring. The parameterized method is one
 * long sequence per app, so state builds up inside a run: the final count of one directory holds
 * only because every earlier SCIM directory was removed. A second method shows the "fecru" host
 * app refusing each change, and a third checks where the Confluence version cutoff falls.
 */
package com.valvotra.scim.atlassian;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.valvotra.scim.ScimProviderKind;
import com.valvotra.scim.atlassian.hostapp.ConfluenceScimHostApp;
import com.valvotra.scim.atlassian.hostapp.DefaultScimHostApp;
import com.valvotra.scim.atlassian.hostapp.ScimHostApp;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.host.StandInHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SCIM directories through each host app on the stand-in host.
 */
class HostAppTest {

    /**
     * Every host is rooted at target/scim-home under the working folder, so all hosts built here
     * share one home.
     */
    private static StandInHost host(String app, String version) throws Exception {
        return new StandInHost(app, version, Path.of("target", "scim-home"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"jira", "confluence", "bamboo", "bitbucket"})
    void directoriesThroughEachHostApp(String app) throws Exception {
        // "9.0.0" lies above the 6.13 cutoff that confluenceVersionCheck probes.
        StandInHost host = host(app, "9.0.0");
        ScimHostApp hostApp = host.hostApp;
        Directory a = hostApp.addDirectory("ta", "SCIM A", ScimProviderKind.GENERIC);
        Directory b = hostApp.addDirectory("tb", "SCIM B", ScimProviderKind.GENERIC);
        // findScimDirectories returns a vavr map keyed by tenant id; toJavaSet turns its keys into
        // a java.util.Set so it can equal Set.of.
        assertEquals(Set.of("ta", "tb"), hostApp.findScimDirectories().keySet().toJavaSet());
        assertEquals(a.getId(), hostApp.findDirectoryByTenantId("ta").get().getId());
        assertEquals("GENERIC", a.getAttributes().get("ksso.scim.kind"));
        // The application mapping for a new directory is absent only for "jira"; for the other
        // three apps addDirectory leaves a mapping in the application manager.
        assertEquals(app.equals("jira"), host.applicationManager.getMapping(a.getId()) == null);
        // Resetting the internal directory must also write ALL_OPS into its application mapping,
        // not only onto the directory.
        assertTrue(hostApp.findInternalDirectory().getName().endsWith("Internal Directory"));
        hostApp.resetAllowedOperations(hostApp.findInternalDirectory());
        assertEquals(DefaultScimHostApp.ALL_OPS, host.applicationManager.getMapping(hostApp.findInternalDirectory().getId()));

        hostApp.setDirectoryName(a, "Renamed");
        assertEquals("Renamed", hostApp.findDirectoryByTenantId("ta").get().getName());

        // Narrows directory a to CREATE_USER straight through the directory manager, so the reset
        // below has something to widen; both the stored directory and the returned one must then
        // carry ALL_OPS.
        host.directoryManager.updateDirectory(ImmutableDirectory.newBuilder(a).setAllowedOperations(Set.of(OperationType.CREATE_USER)).toDirectory());
        Directory reset = hostApp.resetAllowedOperations(host.directoryManager.findDirectoryById(a.getId()));
        assertEquals(DefaultScimHostApp.ALL_OPS, host.directoryManager.findDirectoryById(a.getId()).getAllowedOperations());
        assertEquals(DefaultScimHostApp.ALL_OPS, reset.getAllowedOperations());
        // A CONNECTOR-typed copy of a, built but never stored, is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> hostApp.resetAllowedOperations(
                ImmutableDirectory.newBuilder(a).setType(com.atlassian.crowd.embedded.api.DirectoryType.CONNECTOR).toDirectory()));

        long userDirectory = b.getId();
        UserTemplate user = new UserTemplate("ann", userDirectory);
        host.directoryManager.addUser(userDirectory, user);
        host.directoryManager.addGroup(userDirectory, new GroupTemplate("Staff", userDirectory, GroupType.GROUP));
        // The restriction asks for "ANN" and finds "ann", so the exact username match ignores
        // case.
        assertEquals(java.util.List.of("ann"), hostApp.searchUsers(userDirectory, QueryBuilder.queryFor(String.class, EntityDescriptor.user())
                .with(Restriction.on(UserTermKeys.USERNAME).exactlyMatching("ANN")).returningAtMost(10)));
        // A prefix "st" on the USERNAME term still returns one group from a directory holding only
        // "Staff", so the prefix match ignores case too.
        assertEquals(1, hostApp.searchGroups(userDirectory, QueryBuilder.queryFor(String.class, EntityDescriptor.group())
                .with(Restriction.on(UserTermKeys.USERNAME).startingWith("st")).returningAtMost(10)).size());

        // The attributes are copied before removal because restoreDirectory rebuilds the directory
        // from them, tenant id included.
        Map<String, String> saved = new HashMap<>(a.getAttributes());
        hostApp.removeDirectoryByTenantId("ta");
        assertTrue(hostApp.findDirectoryByTenantId("ta").isEmpty());
        hostApp.restoreDirectory("Restored", saved);
        // Restoring the same attributes again neither adds a directory nor renames the first: the
        // name stays "Restored" and the count stays at 2 (ta and tb).
        hostApp.restoreDirectory("Restored again", saved);
        assertEquals("Restored", hostApp.findDirectoryByTenantId("ta").get().getName());
        assertEquals(2, hostApp.findScimDirectories().size());

        Directory internal = hostApp.findInternalDirectory();
        // The internal directory cannot be removed by id.
        assertThrows(RuntimeException.class, () -> hostApp.removeDirectoryById(internal.getId()));
        hostApp.removeDirectoryById(hostApp.findDirectoryByTenantId("ta").get().getId());
        hostApp.removeDirectory(hostApp.findDirectoryByTenantId("tb").get());
        assertTrue(hostApp.findScimDirectories().isEmpty());
        hostApp.addDirectory("tc", "SCIM C", ScimProviderKind.GENERIC);
        hostApp.addDirectory("td", "SCIM D", ScimProviderKind.GENERIC);
        // Clears tc and td, so the internal directory is the single one left.
        hostApp.removeAllScimDirectories();
        assertTrue(hostApp.findScimDirectories().isEmpty());
        assertEquals(1, host.directoryManager.findAllDirectories().size());
    }

    @Test
    void fecruRefusesChanges() throws Exception {
        StandInHost host = host("fecru", "4.8.0");
        Directory internal = host.hostApp.findInternalDirectory();
        // Each mutating call throws UnsupportedOperationException; the two checks after them
        // confirm that no SCIM directory appeared and the internal directory kept its name.
        assertThrows(UnsupportedOperationException.class, () -> host.hostApp.addDirectory("t", "SCIM", ScimProviderKind.GENERIC));
        assertThrows(UnsupportedOperationException.class, () -> host.hostApp.restoreDirectory("SCIM", Map.of("ksso.scim.tenantId", "t")));
        assertThrows(UnsupportedOperationException.class, () -> host.hostApp.setDirectoryName(internal, "x"));
        assertThrows(UnsupportedOperationException.class, () -> host.hostApp.resetAllowedOperations(internal));
        assertThrows(UnsupportedOperationException.class, () -> host.hostApp.removeDirectory(internal));
        assertThrows(UnsupportedOperationException.class, () -> host.hostApp.removeDirectoryById(internal.getId()));
        assertThrows(UnsupportedOperationException.class, () -> host.hostApp.removeDirectoryByTenantId("t"));
        assertThrows(UnsupportedOperationException.class, () -> host.hostApp.removeAllScimDirectories());
        assertTrue(host.hostApp.findScimDirectories().isEmpty());
        assertEquals("FishEye Internal Directory", host.directoryManager.findDirectoryById(internal.getId()).getName());
    }

    @Test
    void confluenceVersionCheck() throws Exception {
        // 6.13.5 and 5.10 count as below the cutoff and 6.14.0 and 7.0.1 do not, so 6.13.x is
        // still inside.
        assertTrue(((ConfluenceScimHostApp) host("confluence", "6.13.5").hostApp).isConfluenceAndBelowVersion613());
        assertTrue(((ConfluenceScimHostApp) host("confluence", "5.10").hostApp).isConfluenceAndBelowVersion613());
        assertFalse(((ConfluenceScimHostApp) host("confluence", "6.14.0").hostApp).isConfluenceAndBelowVersion613());
        assertFalse(((ConfluenceScimHostApp) host("confluence", "7.0.1").hostApp).isConfluenceAndBelowVersion613());
        StandInHost jira = host("jira", "6.0");
        // Built from a "jira" host's managers and properties, the same class answers false even
        // for version 6.0, so the answer depends on the application the properties report, not on
        // the class.
        ScimHostApp notConfluence = new ConfluenceScimHostApp(jira.directoryManager, jira.applicationManager, jira.applicationProperties);
        assertFalse(((ConfluenceScimHostApp) notConfluence).isConfluenceAndBelowVersion613());
    }
}
