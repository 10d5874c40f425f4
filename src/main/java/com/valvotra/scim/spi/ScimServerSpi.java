/*
 * Declares the backend operations a SCIM server delegates to: searching, reading, creating,
 * replacing and deleting users and groups, updating memberships, checking whether a request is
 * authenticated, and managing user caches. Most operations return a vavr Either whose left side is
 * an SpiError naming the failure and whose right side is the result.
 * lookupExistingUserFromIdpExternalId, isAuthenticated and the cache methods return plain values
 * or nothing instead.
 */
package com.valvotra.scim.spi;

import com.atlassian.crowd.embedded.api.User;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.valvotra.scim.SearchResult;
import com.valvotra.scim.schema.requests.CreateGroupRequest;
import com.valvotra.scim.schema.requests.CreateUserRequest;
import com.valvotra.scim.schema.requests.MembershipRequest;
import com.valvotra.scim.schema.requests.ReplaceGroupRequest;
import com.valvotra.scim.schema.requests.ReplaceUserRequest;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.schema.vo.ScimGroup;
import com.valvotra.scim.schema.vo.ScimUser;

import io.vavr.collection.Seq;
import io.vavr.control.Either;

/**
 * SCIM SPI.
 */
public interface ScimServerSpi {

  Either<SpiError, SearchResult<ScimUser>> searchUsers(SearchRequest searchRequest);

  Either<SpiError, SearchResult<ScimGroup>> searchGroups(SearchRequest searchRequest);

  Either<SpiError, ScimUser> getUserById(String userId);

  Either<SpiError, ScimUser> createUser(CreateUserRequest createUserRequest);

  /**
   * Returns a plain User rather than an Either, so no SpiError is reported from this lookup; it
   * takes a directory id alongside the external id.
   */
  User lookupExistingUserFromIdpExternalId(String externalId, long directoryId);

  Either<SpiError, ScimGroup> createGroup(CreateGroupRequest createGroupRequest);

  Either<SpiError, ScimGroup> getGroupById(String groupId);

  /**
   * Success carries a Boolean on the right side; failures come back as an SpiError on the left.
   */
  Either<SpiError, Boolean> deleteUserById(String userId);

  Either<SpiError, Boolean> deleteGroupById(String groupId);

  Either<SpiError, ScimUser> replaceUser(ReplaceUserRequest req);

  Either<SpiError, ScimGroup> replaceGroup(ReplaceGroupRequest replaceGroupRequest);

  /**
   * Update the membership of the requested users and groups.
   */
  Either<SpiError, Seq<MembershipRequest>> updateMemberships(Seq<MembershipRequest> membershipRequests);

  boolean isAuthenticated(HttpServletRequestFacade r);

  /**
   * Takes two independent switches, readDirectoryDirectly and writeCache, controlling the source
   * read and whether the cache is written.
   */
  void readAllUsersIntoCache(boolean readDirectoryDirectly, boolean writeCache);

  void considerCacheFileWrite();

  void clearUserAttributeCache();

  public void invalidateUserAttributeCache(String identifier);

  public void invalidateUserScimIdToUsernameCache(String scimId);
}
