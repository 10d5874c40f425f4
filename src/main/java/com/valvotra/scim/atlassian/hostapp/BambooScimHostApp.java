/*
 * Adapts the shared SCIM directory logic to Bamboo by running the directory-changing calls inside
 * a SAL transaction, while reads and searches run as inherited. Each override hands the parent
 * method to the transaction template unchanged, so the parent's behaviour and exceptions stay the
 * same. Removal by tenant id and resetting allowed operations are not overridden, so they run
 * outside this wrapper.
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

public class BambooScimHostApp extends DefaultScimHostApp {
  /**
   * Looked up from the component locator when the instance is built, after the super constructor
   * has run.
   */
  private final TransactionTemplate tx =
      ComponentLocator.getComponent(TransactionTemplate.class);

  public BambooScimHostApp(DirectoryManager directoryManager,
      ApplicationManager applicationManager,
      ApplicationProperties applicationProperties) {
    super(directoryManager, applicationManager, true, applicationProperties);
  }

  @Override
  public Directory addDirectory(String tenantId, String name, ScimProviderKind kind) {
    // The parent's addDirectory creates the directory and its application mapping, and both happen
    // inside one transaction callback.
    return tx.execute(() -> super.addDirectory(tenantId, name, kind));
  }

  @Override
  public void removeAllScimDirectories() {
    // All SCIM directories are removed inside a single transaction rather than one transaction for
    // each directory; the callback returns null only because the template must return a value.
    tx.execute(() -> {
      super.removeAllScimDirectories();
      return null;
    });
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
}
