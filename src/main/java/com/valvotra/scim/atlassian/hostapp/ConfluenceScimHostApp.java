/*
 * Adapts the shared SCIM directory logic to Confluence by running directory creation, removal by
 * id, renaming and restoring inside a SAL transaction. It also reports whether the host is
 * Confluence at version 6.13 or lower. Removing all SCIM directories, removal by tenant id and
 * resetting allowed operations run as inherited, without this class's transaction wrapper.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.valvotra.scim.ScimProviderKind;

import java.util.Map;

public class ConfluenceScimHostApp extends DefaultScimHostApp {
  private final TransactionTemplate tx =
      ComponentLocator.getComponent(TransactionTemplate.class);

  public ConfluenceScimHostApp(DirectoryManager directoryManager,
      ApplicationManager applicationManager,
      ApplicationProperties applicationProperties) {
    super(directoryManager, applicationManager, true, applicationProperties);
  }

  @Override
  public Directory addDirectory(String tenantId, String name, ScimProviderKind kind) {
    // Creating the directory and adding its application mapping share one transaction callback.
    return tx.execute(() -> super.addDirectory(tenantId, name, kind));
  }

  @Override
  public void removeDirectoryById(long directoryId) {
    tx.execute(() -> {
      super.removeDirectoryById(directoryId);
      return null;
    });
  }

  @Override
  public void setDirectoryName(Directory directory, String directoryName) {
    tx.execute(() -> {
      super.setDirectoryName(directory, directoryName);
      return null;
    });
  }

  @Override
  public void restoreDirectory(String name, Map<String, String> attrs) {
    tx.execute(() -> {
      super.restoreDirectory(name, attrs);
      return null;
    });
  }

  /**
   * Reads the host's display name and version from SAL application properties; a display name that
   * is not "Confluence", in any letter case, yields false without parsing the version.
   */
  public boolean isConfluenceAndBelowVersion613() {
    if (!("Confluence".equalsIgnoreCase(getApplicationProperties().getDisplayName()))) {
      return false;
    }
    String versionStr = getApplicationProperties().getVersion();
    // The version must start with two numeric, dot-separated parts, or the lines below throw; for
    // example "6.13.4" gives major 6 and minor 13.
    String[] versionParts = versionStr.split("\\.");
    int major = Integer.parseInt(versionParts[0]);
    int minor = Integer.parseInt(versionParts[1]);

    // "6.13.4" returns true, "5.10" returns true, and "6.14.0" and "7.0.1" return false.
    return major < 6 || (major == 6 && minor <= 13);
  }
}
