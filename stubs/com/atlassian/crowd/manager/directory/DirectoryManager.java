// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryCurrentlySynchronisingException;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's directories and the users, groups and memberships in them.
 */
public interface DirectoryManager {

    List<Directory> findAllDirectories();

    Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException;

    Directory addDirectory(Directory directory) throws DirectoryInstantiationException;

    Directory updateDirectory(Directory directory) throws DirectoryNotFoundException;

    void removeDirectory(Directory directory) throws DirectoryNotFoundException, DirectoryCurrentlySynchronisingException;

    <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException;

    <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException;

    <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;

    User findUserByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    UserWithAttributes findUserWithAttributesByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    User addUser(long directoryId, UserTemplate user)
            throws DirectoryNotFoundException, UserAlreadyExistsException, OperationFailedException;

    User updateUser(long directoryId, UserTemplate user)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    User renameUser(long directoryId, String oldName, String newName)
            throws DirectoryNotFoundException, UserNotFoundException, UserAlreadyExistsException, OperationFailedException;

    void storeUserAttributes(long directoryId, String userName, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    void removeUserAttributes(long directoryId, String userName, String attributeName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    void removeUser(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    Group findGroupByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    Group addGroup(long directoryId, GroupTemplate group)
            throws DirectoryNotFoundException, InvalidGroupException, OperationFailedException;

    Group renameGroup(long directoryId, String oldName, String newName)
            throws DirectoryNotFoundException, GroupNotFoundException, InvalidGroupException, OperationFailedException;

    void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    void removeGroupAttributes(long directoryId, String groupName, String attributeName)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    void removeGroup(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    void addUserToGroup(long directoryId, String userName, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException, OperationFailedException;

    void addGroupToGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    void removeUserFromGroup(long directoryId, String userName, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException, OperationFailedException;

    void removeGroupFromGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;
}
