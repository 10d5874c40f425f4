package com.valvotra.scim.atlassian.hostapp;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.valvotra.scim.ScimProviderKind;

import io.vavr.collection.Map;
import io.vavr.control.Option;

import java.util.List;

/**
 * Host-application operations on the Crowd directories that hold SCIM users and groups.
 */
public interface ScimHostApp {
  /**
   * Returns all directories that represent SCIM users & groups
   *
   * @return map from tenant id to directory
   */
  Map<String, Directory> findScimDirectories();

  /**
   * Returns empty when no SCIM directory carries this tenant id.
   */
  Option<Directory> findDirectoryByTenantId(String tenantId);

  /**
   * Adds a SCIM directory to the host application
   *
   * @param tenantId tenant identifier
   * @param name name of directory
   * @param kind SCIM kind
   * @return new directory instance
   */
  Directory addDirectory(String tenantId, String name, ScimProviderKind kind);

  /**
   * Recreates a SCIM directory from saved attributes. Does nothing if one with the same tenant id
   * already exists.
   */
  void restoreDirectory(String name, java.util.Map<String, String> attrs);

  void removeAllScimDirectories();

  /**
   * Only directories tagged with a tenant id may be removed this way.
   */
  void removeDirectoryById(long directoryId);

  void removeDirectoryByTenantId(String tenantId);

  void removeDirectory(Directory directory);

  /**
   * Grants every operation type to an INTERNAL directory and returns the updated copy.
   */
  Directory resetAllowedOperations(Directory directory);

  void setDirectoryName(Directory directory, String directoryName);

  /**
   * Returns the host's built-in internal directory, matched by name.
   */
  Directory findInternalDirectory();

  DirectoryManager getDirectoryManager();

  <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException;

  <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException;
}
