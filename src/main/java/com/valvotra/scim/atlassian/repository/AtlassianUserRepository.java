/*
 * Implements the SCIM server SPI for one tenant on top of a Crowd directory. Users and groups are
 * Crowd entities, and the SCIM id, external id, timestamps and similar fields are stored as entity
 * attributes, so every by-id lookup is an exact-match attribute search. Two in-memory maps speed
 * up user reads: one maps a user name to its parsed SCIM attributes, the other maps a SCIM id to a
 * user name. Write paths invalidate or refresh these maps after they change the directory. The
 * attribute map can be saved to a file with Java serialization, guarded by a lock file, and
 * reloaded from there instead of scanning the directory. Crowd failures become unchecked
 * exceptions, while expected failures come back as SpiError values on the left of an Either.
 */
package com.valvotra.scim.atlassian.repository;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.valvotra.scim.ScimResource;
import com.valvotra.scim.SearchResult;
import com.valvotra.scim.atlassian.hostapp.ScimHostApp;
import com.valvotra.scim.atlassian.policy.ScimGroupPolicy;
import com.valvotra.scim.atlassian.policy.ShadowGroupNames;
import com.valvotra.scim.schema.requests.CreateGroupRequest;
import com.valvotra.scim.schema.requests.CreateUserRequest;
import com.valvotra.scim.schema.requests.MembershipRequest;
import com.valvotra.scim.schema.requests.ReplaceGroupRequest;
import com.valvotra.scim.schema.requests.ReplaceUserRequest;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.schema.vo.ScimCommonAttr;
import com.valvotra.scim.schema.vo.ScimGroup;
import com.valvotra.scim.schema.vo.ScimGroupMember;
import com.valvotra.scim.schema.vo.ScimName;
import com.valvotra.scim.schema.vo.ScimObject;
import com.valvotra.scim.schema.vo.ScimUser;
import com.valvotra.scim.schema.vo.ScimUserEnterpriseAttrs;
import com.valvotra.scim.schema.vo.ScimUserGroup;
import com.valvotra.scim.spi.ScimServerSpi;
import com.valvotra.scim.spi.SpiError;

import io.vavr.Tuple;
import io.vavr.collection.HashSet;
import io.vavr.collection.LinkedHashMap;
import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.collection.Seq;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SCIM users and groups of one tenant, kept in the tenant's Crowd directory. SCIM data the
 * directory has no field for is kept in "ksso.scim.*" attributes of the user or group.
 */
public class AtlassianUserRepository implements ScimServerSpi {

    private static final Logger log = LoggerFactory.getLogger(AtlassianUserRepository.class);

    /**
     * Attribute keys on Crowd users and groups. ATTR_ID is the key that every by-SCIM-id search
     * matches exactly, and ATTR_CREATED and ATTR_LAST_MODIFIED hold epoch milliseconds as decimal
     * text.
     */
    static final String ATTR_ID = "ksso.scim.id";
    static final String ATTR_EXT_ID = "ksso.scim.extId";
    static final String ATTR_CREATED = "ksso.scim.created";
    static final String ATTR_LAST_MODIFIED = "ksso.scim.lastModified";
    /**
     * Only users are given a manager id and a user type, and only groups are given the shadow
     * display name.
     */
    static final String ATTR_MANAGER_ID = "ksso.scim.ue.managerId";
    static final String ATTR_USER_TYPE = "ksso.scim.userType";
    static final String ATTR_SHADOW_DISPLAY_NAME = "ksso.scim.shadow.displayName";
    /**
     * Directory attribute holding the bearer token identity providers must send.
     */
    public static final String ATTR_TOKEN = "ksso.scim.token";

    /**
     * The prefix is matched ignoring case in isAuthenticated, and its length, 7, is cut off before
     * the token is compared.
     */
    private static final String BEARER = "Bearer ";

    private final DirectoryManager directoryManager;
    /**
     * Every Crowd call passes this id, which ties all reads and writes to this tenant's directory.
     */
    private final long directoryId;
    private final ScimDirectorySearch directorySearch;
    private final ScimGroupPolicy groupPolicy;
    /**
     * The user attribute cache is read from and written to this path; its parent folder is created
     * when the file is written.
     */
    private final Path cacheFile;

    /**
     * User name to the user's SCIM attributes.
     */
    private final java.util.Map<String, CachedUserAttributes> userAttributeCache = new ConcurrentHashMap<>();
    /**
     * SCIM id to user name, for the by-id lookups.
     */
    private final java.util.Map<String, String> scimIdToUsernameCache = new ConcurrentHashMap<>();

    /**
     * Makes no directory calls and leaves both caches empty; AtlassianScimServlet fills them by
     * calling readAllUsersIntoCache right after construction.
     */
    public AtlassianUserRepository(ScimHostApp hostApp, Directory directory, ScimGroupPolicy groupPolicy, Path cacheFile) {
        this.directoryManager = hostApp.getDirectoryManager();
        this.directoryId = directory.getId();
        this.directorySearch = new ScimDirectorySearch(directoryManager, directory, hostApp);
        this.groupPolicy = groupPolicy;
        this.cacheFile = cacheFile;
    }

    /**
     * Lets lambdas throw Crowd's checked exception so that crowd() can wrap it; void Crowd calls
     * are adapted by returning null.
     */
    @FunctionalInterface
    private interface CrowdCall<T> {
        T call() throws CrowdException;
    }

    /**
     * Crowd failures the SPI has no error for are thrown unchecked, and answered with a 500.
     */
    private static <T> T crowd(CrowdCall<T> call) {
        try {
            return call.call();
        } catch (CrowdException e) {
            // Expected not-found cases are caught directly in findUser, groupExists and findGroup,
            // so only other Crowd failures reach this wrap, with the cause chained.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // ---- users

    @Override
    public Either<SpiError, SearchResult<ScimUser>> searchUsers(SearchRequest searchRequest) {
        try {
            // An AtlassianUserRepositoryException raised by the search carries the SpiError that
            // is returned on the left.
            SearchResult<User> result = crowd(() -> directorySearch.searchUsers(searchRequest));
            // Users without a SCIM id give no ScimUser and are dropped, while the start index and
            // total are taken unchanged from the Crowd result, so a page can hold fewer entries
            // than the total suggests.
            return Either.right(new SearchResult<>(result.getResults().flatMap(this::toScimUser),
                    result.getStartIndex(), result.getTotalResults()));
        } catch (AtlassianUserRepositoryException e) {
            return Either.left(e.getSpiError());
        }
    }

    @Override
    public Either<SpiError, ScimUser> getUserById(String userId) {
        // Each of three steps may come up empty: SCIM id to name (from the cache or an attribute
        // search), name to Crowd user, and user to SCIM view, which needs a SCIM id attribute. Any
        // empty step gives USER_NOT_FOUND.
        return userNameByScimId(userId).flatMap(this::findUser).flatMap(this::toScimUser)
                .toEither(SpiError.USER_NOT_FOUND);
    }

    @Override
    public Either<SpiError, ScimUser> createUser(CreateUserRequest req) {
        // The external id is checked only when the request has one; an absent external id never
        // conflicts.
        boolean externalIdTaken = req.getExternalId()
                .exists(externalId -> lookupExistingUserFromIdpExternalId(externalId, directoryId) != null);
        if (findUser(req.getUserName()).isDefined() || externalIdTaken) {
            return Either.left(SpiError.USER_ALREADY_EXISTS);
        }
        // Group ids are resolved before the user is added, so an unknown group id fails the
        // request and no user is created.
        Either<SpiError, List<String>> groups = groupNames(req.getGroups());
        if (groups.isLeft()) {
            return Either.left(groups.getLeft());
        }
        UserTemplate template = userTemplate(new UserTemplate(req.getUserName(), directoryId), req);
        crowd(() -> directoryManager.addUser(directoryId, template));
        // The SCIM id is a fresh random UUID, and created and lastModified share one timestamp, so
        // the two dates of a new user are equal.
        String scimId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        storeUserAttributes(req.getUserName(), scimId, now, now, req);
        setUserGroups(req.getUserName(), groups.get());
        log.debug("Created user {} with SCIM id {}", req.getUserName(), scimId);
        // The read-back goes through an attribute search because the id-to-name cache has no entry
        // for the new id yet; the name that search finds is then cached.
        return getUserById(scimId);
    }

    @Override
    public User lookupExistingUserFromIdpExternalId(String externalId, long directoryId) {
        // Uses the directoryId argument rather than this repository's own. Returns null, not an
        // empty Option, when no user carries the external id.
        EntityQuery<User> query = firstWithAttribute(User.class, EntityDescriptor.user(), ATTR_EXT_ID, externalId);
        return List.ofAll(crowd(() -> directoryManager.searchUsers(directoryId, query))).getOrNull();
    }

    @Override
    public Either<SpiError, ScimUser> replaceUser(ReplaceUserRequest req) {
        Option<UserWithAttributes> existing = userNameByScimId(req.getId()).flatMap(this::findUser);
        Option<ScimUser> current = existing.flatMap(this::toScimUser);
        if (current.isEmpty()) {
            return Either.left(SpiError.USER_NOT_FOUND);
        }
        // isStale is false when the request has no If-Match, so an unconditional replace always
        // passes this check.
        if (isStale(req.getIfMatch(), current.get())) {
            return Either.left(SpiError.VERSION_MISMATCH);
        }
        String oldName = existing.get().getName();
        String newName = req.getUserName();
        // Names are compared ignoring case, so a case-only change such as "alice" to "Alice" is
        // not a clash with the user itself. The external-id check likewise ignores the user's own
        // record.
        boolean nameTaken = !StringUtils.equalsIgnoreCase(oldName, newName) && findUser(newName).isDefined();
        boolean externalIdTaken = req.getExternalId()
                .map(externalId -> lookupExistingUserFromIdpExternalId(externalId, directoryId))
                .exists(user -> user != null && !StringUtils.equalsIgnoreCase(user.getName(), oldName));
        if (nameTaken || externalIdTaken) {
            return Either.left(SpiError.USER_ALREADY_EXISTS);
        }
        Either<SpiError, List<String>> groups = groupNames(req.getGroups());
        if (groups.isLeft()) {
            return Either.left(groups.getLeft());
        }
        // The cache entry under the old name is dropped before the rename, so no entry stays keyed
        // by a name that no longer exists.
        invalidateUserAttributeCache(oldName);
        // This test is case-sensitive, so in the "alice" to "Alice" case the clash check passes
        // and renameUser still runs.
        if (!oldName.equals(newName)) {
            crowd(() -> directoryManager.renameUser(directoryId, oldName, newName));
        }
        // The template starts from the user as stored after the rename, so Crowd fields the
        // request does not set keep their directory values.
        UserTemplate template = userTemplate(new UserTemplate(crowd(() -> directoryManager.findUserByName(directoryId, newName))), req);
        crowd(() -> directoryManager.updateUser(directoryId, template));
        ScimUser user = current.get();
        // The SCIM id and the created time are carried over from the current view, and only
        // lastModified becomes now.
        storeUserAttributes(newName, user.getId(), user.getCreated().toEpochMilli(), System.currentTimeMillis(), req);
        // Points the id-to-name cache at the new name. Without this, the next by-id lookup fails
        // verification against the old name and falls back to a search.
        scimIdToUsernameCache.put(user.getId(), newName);
        setUserGroups(newName, groups.get());
        return getUserById(user.getId());
    }

    @Override
    public Either<SpiError, Boolean> deleteUserById(String userId) {
        // An id whose cached or searched user no longer exists gives USER_NOT_FOUND here instead
        // of a failed Crowd removal.
        Option<String> userName = userNameByScimId(userId).filter(name -> findUser(name).isDefined());
        if (userName.isEmpty()) {
            return Either.left(SpiError.USER_NOT_FOUND);
        }
        crowd(() -> {
            directoryManager.removeUser(directoryId, userName.get());
            return null;
        });
        // Both caches drop the user, so a later create with the same name, or a lookup with the
        // old id, starts from the directory.
        invalidateUserAttributeCache(userName.get());
        invalidateUserScimIdToUsernameCache(userId);
        return Either.right(true);
    }

    /**
     * Copies the request into Crowd fields; an absent email, given name or family name becomes
     * null on the template. Used both for new users and for stored users being replaced.
     */
    private static UserTemplate userTemplate(UserTemplate template, CreateUserRequest req) {
        template.setEmailAddress(req.getEmail().getOrNull());
        template.setDisplayName(req.getName().getFormatted());
        template.setFirstName(req.getName().getGivenName().getOrNull());
        template.setLastName(req.getName().getFamilyName().getOrNull());
        template.setActive(req.isActive());
        return template;
    }

    /**
     * Writes one attribute per Crowd call, in the fixed order of the map. An absent value removes
     * the attribute, so a replace without an external id, manager id or user type clears the
     * stored value.
     */
    private void storeUserAttributes(String userName, String scimId, long created, long lastModified, CreateUserRequest req) {
        Map<String, Option<String>> attributes = LinkedHashMap.of(
                ATTR_ID, Option.of(scimId),
                ATTR_EXT_ID, req.getExternalId(),
                ATTR_CREATED, Option.of(String.valueOf(created)),
                ATTR_LAST_MODIFIED, Option.of(String.valueOf(lastModified)),
                ATTR_MANAGER_ID, req.getEnterpriseAttrs().getManagerId(),
                ATTR_USER_TYPE, req.getUserType());
        attributes.forEach((key, value) -> crowd(() -> {
            if (value.isDefined()) {
                directoryManager.storeUserAttributes(directoryId, userName, java.util.Map.of(key, Set.of(value.get())));
            } else {
                directoryManager.removeUserAttributes(directoryId, userName, key);
            }
            return null;
        }));
        // The parsed attributes are dropped last, so the next read rebuilds them from what was
        // just written.
        invalidateUserAttributeCache(userName);
    }

    /**
     * Unlike crowd(), this treats a missing user as an expected answer and returns none.
     */
    private Option<UserWithAttributes> findUser(String userName) {
        try {
            return Option.of(directoryManager.findUserWithAttributesByName(directoryId, userName));
        } catch (UserNotFoundException e) {
            return Option.none();
        } catch (CrowdException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private Option<String> userNameByScimId(String scimId) {
        String cached = scimIdToUsernameCache.get(scimId);
        // A cached name is accepted only after checking that the user's current SCIM id still
        // equals the one asked for.
        if (cached != null && userAttributes(cached).exists(attributes -> attributes.getScimId().equals(scimId))) {
            return Option.of(cached);
        }
        // a cached name whose user now carries another SCIM id is stale
        scimIdToUsernameCache.remove(scimId);
        EntityQuery<String> query = firstWithAttribute(String.class, EntityDescriptor.user(), ATTR_ID, scimId);
        // On a miss, an exact-match search on the id attribute gives at most one name, which is
        // cached for the next lookup.
        return List.ofAll(crowd(() -> directoryManager.searchUsers(directoryId, query))).headOption()
                .peek(userName -> scimIdToUsernameCache.put(scimId, userName));
    }

    /**
     * The user's SCIM attributes, from the cache or else from the directory; none for a user
     * without a SCIM id.
     */
    private Option<CachedUserAttributes> userAttributes(String userName) {
        // A user without a SCIM id gives none and is never cached, so each read of such a user
        // queries the directory again.
        return Option.of(userAttributeCache.get(userName))
                .orElse(() -> findUser(userName).flatMap(AtlassianUserRepository::toCachedAttributes)
                        .peek(attributes -> userAttributeCache.put(userName, attributes)));
    }

    private static Option<CachedUserAttributes> toCachedAttributes(UserWithAttributes user) {
        // A user counts as a SCIM user only when the id attribute is present. The created and
        // last-modified texts are parsed as epoch milliseconds; for example "1000" becomes a Date
        // one second after the epoch.
        return Option.of(user.getValue(ATTR_ID)).map(scimId -> new CachedUserAttributes(scimId,
                Option.of(user.getValue(ATTR_EXT_ID)),
                new Date(Long.parseLong(user.getValue(ATTR_CREATED))),
                new Date(Long.parseLong(user.getValue(ATTR_LAST_MODIFIED))),
                new Date(),
                Option.of(user.getValue(ATTR_MANAGER_ID)),
                Option.of(user.getValue(ATTR_USER_TYPE))));
    }

    private Option<ScimUser> toScimUser(User user) {
        // The user's direct groups come from a fresh directory query on every call; only the SCIM
        // attributes come from the cache.
        return userAttributes(user.getName()).map(attributes -> new ScimUser(
                new ScimCommonAttr(attributes.getScimId(), attributes.getScimExtId(),
                        attributes.getCreatedDate().toInstant(), attributes.getUpdatedDate().toInstant()),
                new ScimName(user.getDisplayName(), user.getLastName(), user.getFirstName()),
                user.getName(),
                user.getEmailAddress(),
                user.isActive(),
                new ScimUserEnterpriseAttrs(attributes.getManagerId()),
                userGroups(user.getName()),
                attributes.getUserType()));
    }

    private List<ScimUserGroup> userGroups(String userName) {
        // Each direct group is loaded to read its SCIM id and display name, and groups without a
        // SCIM id are left out. All groups are marked DIRECT because only direct relationships are
        // queried.
        return groupNamesOf(userName)
                .flatMap(this::findGroup)
                .map(group -> new ScimUserGroup(group.getId(), group.getDisplayName(), ScimUserGroup.Type.DIRECT));
    }

    /**
     * The Crowd names of the groups given by SCIM id; MEMBERSHIP_UNKNOWN_GID for an unknown one.
     */
    private Either<SpiError, List<String>> groupNames(List<ScimUserGroup> groups) {
        // sequenceRight yields the first unknown group's error, or else all names in request
        // order. An empty group list gives an empty list, which setUserGroups takes as leaving
        // every group.
        return Either.sequenceRight(groups.map(group -> groupById(group.getValue()).map(GroupDTO::getName)
                .toEither(SpiError.MEMBERSHIP_UNKNOWN_GID))).map(List::ofAll);
    }

    /**
     * The Crowd names of the groups the user directly belongs to.
     */
    private List<String> groupNamesOf(String userName) {
        // Searches for the groups that are direct parents of the named user and returns their
        // Crowd names.
        return List.ofAll(crowd(() -> directoryManager.searchDirectGroupRelationships(directoryId,
                QueryBuilder.queryFor(String.class, EntityDescriptor.group()).parentsOf(EntityDescriptor.user()).withName(userName))));
    }

    private void setUserGroups(String userName, List<String> groupNames) {
        // Example: a user in [a, b] whose request names [b, c] is removed from a and added to c,
        // and b is left untouched. Removals run before additions.
        List<String> current = groupNamesOf(userName);
        current.removeAll(groupNames).forEach(groupName -> crowd(() -> {
            directoryManager.removeUserFromGroup(directoryId, userName, groupName);
            return null;
        }));
        groupNames.removeAll(current).forEach(groupName -> crowd(() -> {
            directoryManager.addUserToGroup(directoryId, userName, groupName);
            return null;
        }));
    }

    // ---- groups

    @Override
    public Either<SpiError, SearchResult<ScimGroup>> searchGroups(SearchRequest searchRequest) {
        try {
            SearchResult<Group> result = crowd(() -> directorySearch.searchGroups(searchRequest));
            // Each result group is read again with its attributes. Groups without a SCIM id drop
            // out, while the total stays Crowd's count.
            return Either.right(new SearchResult<>(result.getResults().flatMap(group -> findGroup(group.getName())).map(this::toScimGroup),
                    result.getStartIndex(), result.getTotalResults()));
        } catch (AtlassianUserRepositoryException e) {
            return Either.left(e.getSpiError());
        }
    }

    @Override
    public Either<SpiError, ScimGroup> getGroupById(String groupId) {
        return groupById(groupId).map(this::toScimGroup).toEither(SpiError.GROUP_NOT_FOUND);
    }

    @Override
    public Either<SpiError, ScimGroup> createGroup(CreateGroupRequest req) {
        // The clash check uses the storage name, so two display names that map to the same shadow
        // name conflict.
        String storageName = storageName(req.getDisplayName());
        if (groupExists(storageName)) {
            return Either.left(SpiError.GROUP_ALREADY_EXISTS);
        }
        // Members are resolved before the group is created, so an id that is neither a user nor a
        // group fails the request and no group is created.
        Either<SpiError, List<Member>> members = members(req.getMembers().map(ScimGroupMember::getValue), SpiError.MEMBERSHIP_UNKNOWN_UID);
        if (members.isLeft()) {
            return Either.left(members.getLeft());
        }
        crowd(() -> directoryManager.addGroup(directoryId, new GroupTemplate(storageName, directoryId, GroupType.GROUP)));
        String scimId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // The id and created time are written only here; replaceGroup never rewrites them.
        storeGroupAttributes(storageName, LinkedHashMap.of(
                ATTR_ID, Option.of(scimId),
                ATTR_CREATED, Option.of(String.valueOf(now))));
        // The external id, last-modified time and shadow display name are written by the same
        // routine that replaceGroup uses.
        storeGroupAttributes(storageName, changedGroupAttributes(req));
        // A new group has no members to clear, so every resolved member is simply added.
        setMembers(storageName, members.get(), false, true);
        log.debug("Created group {} with SCIM id {}", storageName, scimId);
        return getGroupById(scimId);
    }

    @Override
    public Either<SpiError, ScimGroup> replaceGroup(ReplaceGroupRequest req) {
        Option<GroupDTO> existing = groupById(req.getId());
        if (existing.isEmpty()) {
            return Either.left(SpiError.GROUP_NOT_FOUND);
        }
        // The etag is compared against the group as it is now, current members included.
        if (isStale(req.getIfMatch(), toScimGroup(existing.get()))) {
            return Either.left(SpiError.VERSION_MISMATCH);
        }
        String oldName = existing.get().getName();
        String newName = storageName(req.getDisplayName());
        // Unlike user names, group names are compared case-sensitively here, so a case-only change
        // counts as a rename and is checked against existing groups.
        if (!oldName.equals(newName) && groupExists(newName)) {
            return Either.left(SpiError.GROUP_ALREADY_EXISTS);
        }
        Either<SpiError, List<Member>> members = members(req.getMembers().map(ScimGroupMember::getValue), SpiError.MEMBERSHIP_UNKNOWN_UID);
        if (members.isLeft()) {
            return Either.left(members.getLeft());
        }
        if (!oldName.equals(newName)) {
            crowd(() -> directoryManager.renameGroup(directoryId, oldName, newName));
        }
        storeGroupAttributes(newName, changedGroupAttributes(req));
        // With clearFirst, the request's members become the whole membership: all direct users and
        // nested groups are removed, then the listed ones are added.
        setMembers(newName, members.get(), true, true);
        return getGroupById(req.getId());
    }

    @Override
    public Either<SpiError, Boolean> deleteGroupById(String groupId) {
        Option<GroupDTO> group = groupById(groupId);
        if (group.isEmpty()) {
            return Either.left(SpiError.GROUP_NOT_FOUND);
        }
        // Only the group itself is removed; no cache holds groups, so nothing needs invalidating.
        crowd(() -> {
            directoryManager.removeGroup(directoryId, group.get().getName());
            return null;
        });
        return Either.right(true);
    }

    /**
     * Requests are done in order; the first that fails stops the rest and gives the error.
     */
    @Override
    public Either<SpiError, Seq<MembershipRequest>> updateMemberships(Seq<MembershipRequest> membershipRequests) {
        for (MembershipRequest request : membershipRequests) {
            // fold chooses one branch per request kind: add adds the listed ids, remove removes
            // them, and replace clears the group first and then adds them.
            Option<SpiError> error = request.fold(
                    add -> changeMembers(add.gid, add.uids, false, true),
                    remove -> changeMembers(remove.gid, remove.uids, false, false),
                    replace -> changeMembers(replace.gid, replace.userIds, true, true));
            if (error.isDefined()) {
                // Requests already applied stay applied; nothing is rolled back when a later
                // request fails.
                return Either.left(error.get());
            }
        }
        return Either.right(membershipRequests);
    }

    /**
     * With clearFirst false and add false, only the listed members are removed and all others
     * stay.
     */
    private Option<SpiError> changeMembers(String gid, List<String> memberIds, boolean clearFirst, boolean add) {
        Option<GroupDTO> group = groupById(gid);
        if (group.isEmpty()) {
            return Option.of(SpiError.MEMBERSHIP_UNKNOWN_GID);
        }
        Either<SpiError, List<Member>> members = members(memberIds, SpiError.MEMBERSHIP_UNKNOWN_UID);
        if (members.isLeft()) {
            return Option.of(members.getLeft());
        }
        setMembers(group.get().getName(), members.get(), clearFirst, add);
        // The group's last-modified time is refreshed only after its members have been resolved
        // and changed.
        storeGroupAttributes(group.get().getName(), LinkedHashMap.of(
                ATTR_LAST_MODIFIED, Option.of(String.valueOf(System.currentTimeMillis()))));
        return Option.none();
    }

    /**
     * The Crowd name a group with this display name is stored under: the shadow storage name when
     * the tenant's policy marks it, else the display name itself.
     */
    private String storageName(String displayName) {
        // evaluate gives a reason when the policy marks the name. A marked name needs the policy's
        // shadow prefix to be set, since get() on an empty Option throws.
        return groupPolicy.evaluate(displayName)
                .map(reason -> ShadowGroupNames.storageName(groupPolicy.shadowGroupPrefix().get(), displayName))
                .getOrElse(displayName);
    }

    private Map<String, Option<String>> changedGroupAttributes(CreateGroupRequest req) {
        // The original display name is stored only for marked names. For other names the absent
        // value removes any older shadow display name, for example after a rename from a marked
        // name to an unmarked one.
        Option<String> shadowDisplayName = groupPolicy.evaluate(req.getDisplayName()).map(reason -> req.getDisplayName());
        return LinkedHashMap.of(
                ATTR_EXT_ID, req.getExternalId(),
                ATTR_LAST_MODIFIED, Option.of(String.valueOf(System.currentTimeMillis())),
                ATTR_SHADOW_DISPLAY_NAME, shadowDisplayName);
    }

    private void storeGroupAttributes(String groupName, Map<String, Option<String>> attributes) {
        // Follows the same write-or-remove rule as storeUserAttributes, one attribute per call,
        // but has no cache to refresh.
        attributes.forEach((key, value) -> crowd(() -> {
            if (value.isDefined()) {
                directoryManager.storeGroupAttributes(directoryId, groupName, java.util.Map.of(key, Set.of(value.get())));
            } else {
                directoryManager.removeGroupAttributes(directoryId, groupName, key);
            }
            return null;
        }));
    }

    /**
     * Tests existence only: a plain Crowd group without a SCIM id still counts, so a SCIM group
     * can't be created under the same name.
     */
    private boolean groupExists(String groupName) {
        try {
            directoryManager.findGroupByName(directoryId, groupName);
            return true;
        } catch (GroupNotFoundException e) {
            return false;
        } catch (CrowdException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The SCIM group stored under this Crowd name; none for a group without a SCIM id.
     */
    private Option<GroupDTO> findGroup(String groupName) {
        try {
            GroupWithAttributes group = directoryManager.findGroupWithAttributesByName(directoryId, groupName);
            // Copies every attribute key of the group into a map, taking one value per key through
            // getValue.
            Map<String, String> attributes = HashSet.ofAll(group.getKeys()).toMap(key -> Tuple.of(key, group.getValue(key)));
            // Whether the id attribute is present decides if the group counts as a SCIM group.
            return attributes.containsKey(ATTR_ID) ? Option.of(GroupDTO.create(group, attributes)) : Option.none();
        } catch (GroupNotFoundException e) {
            return Option.none();
        } catch (CrowdException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private Option<GroupDTO> groupById(String scimId) {
        EntityQuery<String> query = firstWithAttribute(String.class, EntityDescriptor.group(), ATTR_ID, scimId);
        // The search by SCIM id gives at most one group name, which findGroup then loads with its
        // attributes.
        return List.ofAll(crowd(() -> directoryManager.searchGroups(directoryId, query))).headOption().flatMap(this::findGroup);
    }

    private ScimGroup toScimGroup(GroupDTO group) {
        // User members without a SCIM id are skipped; the others get their id from the attribute
        // cache.
        List<ScimGroupMember> users = memberUserNames(group.getName())
                .flatMap(userName -> userAttributes(userName).map(attributes -> new ScimGroupMember(attributes.getScimId(), userName)));
        // Nested groups without a SCIM id are skipped. The remaining ones are listed after the
        // users and tagged with the groups resource.
        List<ScimGroupMember> groups = memberGroupNames(group.getName())
                .flatMap(this::findGroup)
                .map(child -> new ScimGroupMember(child.getId(), child.getDisplayName(), ScimResource.GROUPS));
        return new ScimGroup(new ScimCommonAttr(group.getId(), group.getExtId(), group.getCreatedDate().toInstant(),
                group.getUpdatedDate().toInstant()), group.getDisplayName(), users.appendAll(groups));
    }

    private List<String> memberUserNames(String groupName) {
        return List.ofAll(crowd(() -> directoryManager.searchDirectGroupRelationships(directoryId,
                QueryBuilder.queryFor(String.class, EntityDescriptor.user()).childrenOf(EntityDescriptor.group()).withName(groupName))));
    }

    private List<String> memberGroupNames(String groupName) {
        return List.ofAll(crowd(() -> directoryManager.searchDirectGroupRelationships(directoryId,
                QueryBuilder.queryFor(String.class, EntityDescriptor.group()).childrenOf(EntityDescriptor.group()).withName(groupName))));
    }

    /**
     * A member of a group: a user or a nested group, by its Crowd name.
     */
    private static final class Member {
        final String name;
        final boolean group;

        Member(String name, boolean group) {
            this.name = name;
            this.group = group;
        }
    }

    /**
     * Resolves SCIM ids to users, else to groups; unknownError for an id that is neither.
     */
    private Either<SpiError, List<Member>> members(List<String> scimIds, SpiError unknownError) {
        // Each id is tried as a user first, and as a group only when no user has it. The first id
        // that is neither stops resolution with unknownError.
        return Either.sequenceRight(scimIds.map(scimId -> userNameByScimId(scimId).map(name -> new Member(name, false))
                .orElse(() -> groupById(scimId).map(group -> new Member(group.getName(), true)))
                .toEither(unknownError))).map(List::ofAll);
    }

    /**
     * Adds (or removes) the members, after removing every direct member when clearFirst.
     */
    private void setMembers(String groupName, List<Member> members, boolean clearFirst, boolean add) {
        if (clearFirst) {
            // When the request replaces members, the current ones are all removed, including those
            // about to be added back, so unchanged members are removed and then added again.
            List<Member> current = memberUserNames(groupName)
                    .map(name -> new Member(name, false))
                    .appendAll(memberGroupNames(groupName).map(name -> new Member(name, true)));
            current.forEach(member -> changeMember(groupName, member, false));
        }
        members.forEach(member -> changeMember(groupName, member, add));
    }

    private void changeMember(String groupName, Member member, boolean add) {
        crowd(() -> {
            // Crowd takes the child first and the parent second, so the member's name comes before
            // the group's.
            if (member.group && add) {
                directoryManager.addGroupToGroup(directoryId, member.name, groupName);
            } else if (member.group) {
                directoryManager.removeGroupFromGroup(directoryId, member.name, groupName);
            } else if (add) {
                directoryManager.addUserToGroup(directoryId, member.name, groupName);
            } else {
                directoryManager.removeUserFromGroup(directoryId, member.name, groupName);
            }
            return null;
        });
    }

    /**
     * The first user or group whose attribute holds exactly this value.
     */
    private static <T> EntityQuery<T> firstWithAttribute(Class<T> type, EntityDescriptor entity, String attribute, String value) {
        // With returningAtMost(1), only one result comes back even if several entities share the
        // value.
        return QueryBuilder.queryFor(type, entity)
                .with(Restriction.on(PropertyUtils.ofTypeString(attribute)).exactlyMatching(value))
                .returningAtMost(1);
    }

    private static boolean isStale(Option<String> ifMatch, ScimObject current) {
        // Example: with no If-Match the request is never stale; with one, any value that differs
        // from the current weak etag is stale.
        return ifMatch.exists(etag -> !etag.equals(current.weakEtag()));
    }

    // ---- authentication

    /**
     * True when the request's bearer token is the tenant directory's token; a directory without one
     * refuses every request.
     */
    @Override
    public boolean isAuthenticated(HttpServletRequestFacade r) {
        // The token is read from the directory on every request, so a changed token takes effect
        // without rebuilding the repository.
        String token = crowd(() -> directoryManager.findDirectoryById(directoryId)).getAttributes().get(ATTR_TOKEN);
        String authorization = r.getHeader("Authorization");
        // Example: for token "abc", the header "Bearer abc" passes, and so does "bearer abc"; the
        // token part must match exactly. A missing header fails the prefix test.
        return StringUtils.isNotEmpty(token)
                && StringUtils.startsWithIgnoreCase(authorization, BEARER)
                && token.equals(authorization.substring(BEARER.length()));
    }

    // ---- user attribute cache

    /**
     * Fills the cache from the directory's SCIM users, or else from the cache file where there is
     * one; then writes the file when writeCache.
     */
    @Override
    public void readAllUsersIntoCache(boolean readDirectoryDirectly, boolean writeCache) {
        // The directory is scanned when asked for or when no file exists yet. AtlassianScimServlet
        // passes false, so at startup an existing file is used instead of the directory.
        if (readDirectoryDirectly || !Files.exists(cacheFile)) {
            // Searches only users with a SCIM id, by name and without a result limit; each one is
            // then loaded to parse its attributes.
            EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.user())
                    .with(QueryTransformer.SCIM_ID_NOT_NULL_RESTRICTION)
                    .returningAtMost(EntityQuery.ALL_RESULTS);
            List.ofAll(crowd(() -> directoryManager.searchUsers(directoryId, query)))
                    .forEach(userName -> findUser(userName).flatMap(AtlassianUserRepository::toCachedAttributes)
                            .forEach(attributes -> cache(userName, attributes)));
        } else {
            // The file's entries are taken as they are, without being checked against the
            // directory.
            readCacheFile().forEach(this::cache);
        }
        // Existing entries are not cleared first, so this count includes anything already in the
        // cache.
        log.debug("Read {} users into the attribute cache", userAttributeCache.size());
        if (writeCache) {
            // With writeCache set, the file is rewritten straight away, for example to save a
            // fresh directory scan.
            considerCacheFileWrite();
        }
    }

    private void cache(String userName, CachedUserAttributes attributes) {
        // Both maps are filled together, so by-id lookups for loaded users hit the cache.
        userAttributeCache.put(userName, attributes);
        scimIdToUsernameCache.put(attributes.getScimId(), userName);
    }

    /**
     * Writes the cache file, unless another writer holds its lock file.
     */
    @Override
    public void considerCacheFileWrite() {
        String lockFile = cacheFile + ".lock";
        try {
            // The scim folder under the local home may not exist yet when the first write happens.
            Files.createDirectories(cacheFile.getParent());
            // If the lock file can't be created, the method returns without writing.
            if (CacheWriteLockFileHandler.createLockFile(lockFile)) {
                try {
                    writeCacheFile();
                } finally {
                    // The lock file is removed even when the write throws.
                    CacheWriteLockFileHandler.removeLockFile(lockFile);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Couldn't write user attribute cache " + cacheFile, e);
        }
    }

    private void writeCacheFile() throws IOException {
        HashMap<String, java.util.Map<String, Object>> content = new HashMap<>();
        // Each entry is turned into a plain map with getAsMap, and the whole HashMap is
        // serialized.
        userAttributeCache.forEach((userName, attributes) -> content.put(userName, attributes.getAsMap()));
        // newOutputStream with no options truncates an existing file, so stale entries don't
        // survive a write.
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(cacheFile))) {
            out.writeObject(content);
        }
    }

    @SuppressWarnings("unchecked")
    private java.util.Map<String, CachedUserAttributes> readCacheFile() {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(cacheFile))) {
            // The reverse of writeCacheFile: the serialized map of maps is read back and each
            // inner map rebuilt into CachedUserAttributes.
            java.util.Map<String, java.util.Map<String, Object>> content = (java.util.Map<String, java.util.Map<String, Object>>) in.readObject();
            java.util.Map<String, CachedUserAttributes> attributes = new HashMap<>();
            content.forEach((userName, map) -> attributes.put(userName, new CachedUserAttributes(map)));
            return attributes;
        } catch (IOException e) {
            throw new UncheckedIOException("Couldn't read user attribute cache " + cacheFile, e);
        } catch (ClassNotFoundException e) {
            // An unknown class in the stream is reported as an unchecked state error, carrying the
            // same message as the I/O case.
            throw new IllegalStateException("Couldn't read user attribute cache " + cacheFile, e);
        }
    }

    @Override
    public void clearUserAttributeCache() {
        // Only the attribute map is cleared. Names still in the id cache are checked against
        // reloaded attributes before they are used.
        userAttributeCache.clear();
    }

    @Override
    public void invalidateUserAttributeCache(String identifier) {
        // The key is the user name, matching how userAttributeCache is filled.
        userAttributeCache.remove(identifier);
    }

    @Override
    public void invalidateUserScimIdToUsernameCache(String scimId) {
        // Removes only the id-to-name entry; the user's parsed attributes stay cached under the
        // user name.
        scimIdToUsernameCache.remove(scimId);
    }
}
