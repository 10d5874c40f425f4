/*
 * Stops SCIM directory changes for FishEye/Crucible: every method that would add, restore, rename,
 * reset or remove a directory throws UnsupportedOperationException. Finding directories, searching
 * users and groups, and finding the internal directory run as inherited, so reads keep working.
 * The constructor still runs the parent's setup, including the crowd-embedded application lookup,
 * which fails if that application is missing.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.valvotra.scim.ScimProviderKind;

import java.util.Map;

public class FecruScimHostApp extends DefaultScimHostApp {
  public FecruScimHostApp(DirectoryManager directoryManager,
      ApplicationManager applicationManager,
      ApplicationProperties applicationProperties) {
    super(directoryManager, applicationManager, true, applicationProperties);
  }

  @Override
  public Directory addDirectory(String tenantId, String name, ScimProviderKind kind) {
    // Throws before any directory or mapping is created.
    throw new UnsupportedOperationException("SCIM is not supported for FeCru");
  }

  @Override
  public void removeAllScimDirectories() {
    // Throws before the SCIM directories are even listed.
    throw new UnsupportedOperationException("SCIM is not supported for FeCru");
  }

  @Override
  public void removeDirectoryById(long id) {
    throw new UnsupportedOperationException("SCIM is not supported for FeCru");
  }

  @Override
  public void removeDirectoryByTenantId(String tenantId) {
    // Throws even when no directory has the tenant id, unlike the inherited version, which does
    // nothing in that case.
    throw new UnsupportedOperationException("SCIM is not supported for FeCru");
  }

  @Override
  public void removeDirectory(Directory directory) {
    // Every removal route is closed, including removal by id and of all directories, so nothing
    // can reach the inherited removal logic.
    throw new UnsupportedOperationException("SCIM is not supported for FeCru");
  }

  @Override
  public Directory resetAllowedOperations(Directory directory) {
    throw new UnsupportedOperationException("SCIM is not supported for FeCru");
  }

  @Override
  public void setDirectoryName(Directory directory, String directoryName) {
    throw new UnsupportedOperationException("SCIM is not supported for FeCru");
  }

  @Override
  public void restoreDirectory(String name, Map<String, String> attrs) {
    // Throws before checking whether the tenant's directory already exists.
    throw new UnsupportedOperationException("SCIM is not supported for FeCru");
  }
}
