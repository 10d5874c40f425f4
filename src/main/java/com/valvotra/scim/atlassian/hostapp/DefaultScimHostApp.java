/*
 * Manages the Crowd internal directories that hold SCIM users and groups in an Atlassian host. A
 * directory counts as SCIM when it is internal and carries a tenant id attribute, and the finder,
 * removal and restore methods all use that attribute as the key. When directory mapping is on,
 * each add, reset or removal also updates the mapping between the directory and the crowd-embedded
 * application. Crowd's checked exceptions are rethrown unchecked. Subclasses fix the mapping flag
 * and wrap calls in host-specific transactions or thread setup.
 */
package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.directory.InternalDirectory;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.DirectoryCurrentlySynchronisingException;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.application.ApplicationManagerException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;
import com.google.common.collect.ImmutableMap;
import com.valvotra.scim.ScimProviderKind;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.HashSet;
import io.vavr.collection.Map;
import io.vavr.collection.Stream;
import io.vavr.control.Option;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultScimHostApp implements ScimHostApp {
  private static final Logger log = LoggerFactory.getLogger(DefaultScimHostApp.class);

  /**
   * Every OperationType value, granted to each directory this class creates, restores or resets.
   */
  public static final java.util.Set<OperationType> ALL_OPS =
      HashSet.of(OperationType.values()).toJavaSet();

  private final DirectoryManager directoryManager;
  private final ApplicationManager applicationManager;
  private final Application application;
  private final boolean usesDirectoryMapping;
  private final ApplicationProperties applicationProperties;

  public Application getApplication() {
    return this.application;
  }

  /**
   * The crowd-embedded application is looked up once here, and construction fails with an
   * unchecked exception when it is missing.
   */
  DefaultScimHostApp(DirectoryManager directoryManager,
                     ApplicationManager applicationManager,
                     boolean usesDirectoryMapping,
                     ApplicationProperties applicationProperties) {
    this.usesDirectoryMapping = usesDirectoryMapping;
    try {
      this.directoryManager = directoryManager;
      this.applicationManager = ComponentLocator.getComponent(ApplicationManager.class);
      this.application = applicationManager.findByName("crowd-embedded");
    } catch (ApplicationNotFoundException e) {
      throw new RuntimeException("crowd-embedded not found", e);
    }
    this.applicationProperties = applicationProperties;
  }

  @Override
  public DirectoryManager getDirectoryManager() {
    return directoryManager;
  }

  @Override
  public Map<String, Directory> findScimDirectories() {
    // Keeps only internal directories that have a tenant id attribute and keys them by that id, so
    // directories of other types or without the attribute never appear; with no matching
    // directories the map is empty.
    return Stream.ofAll(directoryManager.findAllDirectories())
      .filter((Directory d) -> d.getType() == DirectoryType.INTERNAL)
      .map((Directory d) -> Tuple.of(d.getAttributes().get("ksso.scim.tenantId"), d))
      .filter((Tuple2<String, Directory> tuple) -> tuple._1 != null)
      .toMap((Tuple2<String, Directory> tuple) -> tuple._1, (Tuple2<String, Directory> tuple) -> tuple._2);
  }

  @Override
  public Option<Directory> findDirectoryByTenantId(String tenantId) {
    // Returns None when no SCIM directory has this tenant id.
    return findScimDirectories().get(tenantId);
  }

  /**
   * Persists the directory first, because the mapping call needs the stored instance that the
   * directory manager returns.
   */
  private Directory addDirectory(Directory directory) {
    try {
      Directory addedDirectory = directoryManager.addDirectory(directory);

      if (usesDirectoryMapping) {
        // The true argument lets all users of the directory access the application, and every
        // operation type is allowed.
        applicationManager.addDirectoryMapping(application, addedDirectory,
            true, ALL_OPS.toArray(new OperationType[0]));
      }

      return addedDirectory;
    } catch (DirectoryInstantiationException | ApplicationNotFoundException | DirectoryNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Directory addDirectory(String tenantId, String name, ScimProviderKind kind) {
    ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder();
    builder.setType(DirectoryType.INTERNAL);
    builder.setName(name);
    builder.setImplementationClass(InternalDirectory.class.getName());
    // Guava's ImmutableMap rejects null values, so a null tenant id fails here before anything is
    // stored; for example tenant "t1" with kind K yields ksso.scim.tenantId=t1 and
    // ksso.scim.kind=K, plus fixed nested-group, encryption and gen=1 entries.
    ImmutableMap<String, String> attrs = ImmutableMap.<String, String>builder()
      .put("useNestedGroups", "true")
      .put("ksso.scim.tenantId", tenantId)
      .put("user_encryption_method", "atlassian-security")
      .put("ksso.scim.gen", "1")
      .put("ksso.scim.kind", kind.name())
      .build();
    builder.setAttributes(attrs);
    builder.setAllowedOperations(ALL_OPS);
    Directory directory = builder.toDirectory();
    return addDirectory(directory);
  }

  private boolean directoryExists(String tenantId) {
    return findDirectoryByTenantId(tenantId).isDefined();
  }

  /**
   * Recreates a directory from saved attributes, which are used as given with nothing added.
   */
  @Override
  public void restoreDirectory(String name, java.util.Map<String, String> attrs) {
    // When a SCIM directory with the saved tenant id already exists, nothing is added, so
    // restoring twice does not create a duplicate.
    if (directoryExists(attrs.get("ksso.scim.tenantId")))
      return;

    ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder();
    builder.setType(DirectoryType.INTERNAL);
    builder.setName(name);
    builder.setImplementationClass(InternalDirectory.class.getName());
    builder.setAttributes(attrs);
    builder.setAllowedOperations(ALL_OPS);

    addDirectory(builder.toDirectory());
  }

  @Override
  public void removeAllScimDirectories() {
    // Each directory goes through removeDirectory, so a rethrown exception stops the loop partway,
    // while a logged failure moves on to the next directory.
    findScimDirectories().forEach((t,d) -> removeDirectory(d));
  }

  @Override
  public void removeDirectoryById(long id) {
    try {
      Directory directory = directoryManager.findDirectoryById(id);
      // Only the attribute key is checked here, not the directory type, and a missing directory
      // becomes an unchecked exception that includes the id.
      if (!directory.getAttributes().containsKey("ksso.scim.tenantId")) {
        throw new RuntimeException(String.format("Directory %s can't be deleted: Not a SCIM directory",
            directory.getName()));
      }
      removeDirectory(directory);
    } catch (DirectoryNotFoundException e) {
      throw new RuntimeException("Directory with id " + id + " not found", e);
    }
  }

  @Override
  public void removeDirectoryByTenantId(String tenantId) {
    // Does nothing when no SCIM directory has this tenant id.
    findDirectoryByTenantId(tenantId).peek(this::removeDirectory);
  }

  @Override
  public void removeDirectory(Directory directory) {
    try {
      // The application mapping is removed before the directory, so the application does not keep
      // referring to a deleted directory.
      if (usesDirectoryMapping)
        applicationManager.removeDirectoryFromApplication(directory, application);
      directoryManager.removeDirectory(directory);
    } catch (DirectoryCurrentlySynchronisingException
        | DirectoryNotFoundException
        | ApplicationManagerException e) {
      // These three checked failures propagate as unchecked exceptions.
      throw new RuntimeException(e);
    } catch (Exception e) {
      // ignore exceptions
      log.warn("Failed to remove SCIM directory", e);
    }
  }

  @Override
  public Directory resetAllowedOperations(Directory directory) {
    // Non-internal directories are refused with IllegalArgumentException before anything is
    // written.
    verifyInternal(directory);
    // Copies every field of the given directory and replaces only its allowed operations with the
    // full set.
    ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
    builder.setAllowedOperations(ALL_OPS);
    Directory updated = builder.toDirectory();
    try {
      directoryManager.updateDirectory(updated);
      if (usesDirectoryMapping)
        applicationManager.updateDirectoryMapping(application, updated, true, ALL_OPS);
      return updated;
    } catch (DirectoryNotFoundException | ApplicationNotFoundException e) {
      throw new RuntimeException("Failed to set allowed operations", e);
    }
  }

  @Override
  public void setDirectoryName(Directory directory, String directoryName) {
    // Copies the directory with only its name changed and saves it; the application mapping is
    // left as it is.
    ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
    builder.setName(directoryName);
    Directory updated = builder.toDirectory();
    try {
      directoryManager.updateDirectory(updated);
    } catch (DirectoryNotFoundException e) {
      throw new RuntimeException("Failed to update directory name", e);
    }
  }

  @Override
  public Directory findInternalDirectory() {
    List<Directory> dirs = directoryManager.findAllDirectories();

    // Takes the first internal directory whose name contains "Internal Directory" in any letter
    // case; vavr's Stream.get throws NoSuchElementException when none matches.
    return Stream.ofAll(dirs)
      .filter(dir -> dir.getType() == DirectoryType.INTERNAL)
      .filter(dir -> StringUtils.containsIgnoreCase(dir.getName(), "Internal Directory"))
      .get();
  }

  private void verifyInternal(Directory directory) {
    if (directory.getType() != DirectoryType.INTERNAL)
      throw new IllegalArgumentException("Directory is not internal: " + directory);
  }

  public ApplicationProperties getApplicationProperties() {
    return applicationProperties;
  }

  @Override
  public <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException {
    return directoryManager.searchUsers(directoryId, query);
  }

  @Override
  public <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException {
    return directoryManager.searchGroups(directoryId, query);
  }

}
