// Stand-in host: an in-memory Crowd directory manager in place of the Atlassian host's.
package standin.host;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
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
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Directories and, in each, users and groups keyed by their name ignoring case, with attributes
 * and direct memberships. Searches apply the restriction ("name" is the entity's name, any other
 * property an attribute), then the start index and result limit, in name order.
 */
public class InMemoryDirectoryManager implements DirectoryManager {

    private final Map<Long, Directory> directories = new TreeMap<>();
    private final Map<Long, Store> stores = new HashMap<>();
    private long nextId = 1;

    private static final class Store {
        final Map<String, StoredUser> users = new TreeMap<>();
        final Map<String, StoredGroup> groups = new TreeMap<>();
        /** group key to the keys of its direct user members */
        final Map<String, Set<String>> userMembers = new HashMap<>();
        /** group key to the keys of its direct group members */
        final Map<String, Set<String>> groupMembers = new HashMap<>();
    }

    private static final class StoredUser extends UserTemplate implements UserWithAttributes {
        final Map<String, Set<String>> attributes = new HashMap<>();

        StoredUser(User user) {
            super(user);
        }

        @Override
        public Set<String> getKeys() {
            return attributes.keySet();
        }

        @Override
        public String getValue(String key) {
            return attributes.getOrDefault(key, Set.of()).stream().findFirst().orElse(null);
        }

        StoredUser copy() {
            StoredUser copy = new StoredUser(this);
            copy.attributes.putAll(attributes);
            return copy;
        }
    }

    private static final class StoredGroup extends GroupTemplate implements GroupWithAttributes {
        final Map<String, Set<String>> attributes = new HashMap<>();

        StoredGroup(String name, long directoryId, GroupType type) {
            super(name, directoryId, type);
        }

        @Override
        public Set<String> getKeys() {
            return attributes.keySet();
        }

        @Override
        public String getValue(String key) {
            return attributes.getOrDefault(key, Set.of()).stream().findFirst().orElse(null);
        }

        StoredGroup renamed(String name) {
            StoredGroup copy = new StoredGroup(name, getDirectoryId(), getType());
            copy.attributes.putAll(attributes);
            return copy;
        }
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ENGLISH);
    }

    private Store store(long directoryId) throws DirectoryNotFoundException {
        Store store = stores.get(directoryId);
        if (store == null) {
            throw new DirectoryNotFoundException("Directory " + directoryId + " not found");
        }
        return store;
    }

    private StoredUser user(long directoryId, String userName) throws DirectoryNotFoundException, UserNotFoundException {
        StoredUser user = store(directoryId).users.get(key(userName));
        if (user == null) {
            throw new UserNotFoundException("User " + userName + " not found");
        }
        return user;
    }

    private StoredGroup group(long directoryId, String groupName) throws DirectoryNotFoundException, GroupNotFoundException {
        StoredGroup group = store(directoryId).groups.get(key(groupName));
        if (group == null) {
            throw new GroupNotFoundException("Group " + groupName + " not found");
        }
        return group;
    }

    // ---- directories

    @Override
    public synchronized List<Directory> findAllDirectories() {
        return new ArrayList<>(directories.values());
    }

    @Override
    public synchronized Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
        store(directoryId);
        return directories.get(directoryId);
    }

    @Override
    public synchronized Directory addDirectory(Directory directory) {
        Directory added = ImmutableDirectory.newBuilder(directory).setId(nextId++).toDirectory();
        directories.put(added.getId(), added);
        stores.put(added.getId(), new Store());
        return added;
    }

    @Override
    public synchronized Directory updateDirectory(Directory directory) throws DirectoryNotFoundException {
        store(directory.getId());
        directories.put(directory.getId(), directory);
        return directory;
    }

    @Override
    public synchronized void removeDirectory(Directory directory) throws DirectoryNotFoundException {
        store(directory.getId());
        directories.remove(directory.getId());
        stores.remove(directory.getId());
    }

    // ---- searches

    @Override
    public synchronized <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        return page(store(directoryId).users.values().stream()
                .filter(user -> matches(query.getSearchRestriction(), user.getName(), user.attributes))
                .map(StoredUser::copy), query.getReturnType(), query.getStartIndex(), query.getMaxResults(), User::getName);
    }

    @Override
    public synchronized <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException {
        // Groups of every type match, because GroupQuery here keeps no group type; Crowd's search
        // returns only groups of the type the query names.
        return page(store(directoryId).groups.values().stream()
                .filter(group -> matches(query.getSearchRestriction(), group.getName(), group.attributes))
                .map(group -> group.renamed(group.getName())), query.getReturnType(), query.getStartIndex(), query.getMaxResults(), Group::getName);
    }

    @Override
    public synchronized <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException {
        Store store = store(directoryId);
        String name = key(query.getEntityNameToMatch());
        boolean returnUsers = query.getEntityToReturn().getEntityType() == EntityDescriptor.Entity.USER;
        Set<String> keys;
        if (query.isFindChildren()) {
            keys = (returnUsers ? store.userMembers : store.groupMembers).getOrDefault(name, Set.of());
        } else {
            boolean ofUser = query.getEntityToMatch().getEntityType() == EntityDescriptor.Entity.USER;
            Map<String, Set<String>> members = ofUser ? store.userMembers : store.groupMembers;
            keys = members.entrySet().stream().filter(e -> e.getValue().contains(name)).map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
        }
        // Every match is returned, because the membership query here carries no start index or
        // limit; Crowd pages these results as it pages entity searches.
        if (returnUsers) {
            return page(keys.stream().map(store.users::get).sorted((a, b) -> key(a.getName()).compareTo(key(b.getName())))
                    .map(StoredUser::copy), query.getReturnType(), 0, EntityQuery.ALL_RESULTS, User::getName);
        }
        return page(keys.stream().map(store.groups::get).sorted((a, b) -> key(a.getName()).compareTo(key(b.getName())))
                .map(group -> group.renamed(group.getName())), query.getReturnType(), 0, EntityQuery.ALL_RESULTS, Group::getName);
    }

    @SuppressWarnings("unchecked")
    private static <T, E> List<T> page(Stream<E> entities, Class<T> returnType, int startIndex, int maxResults,
            java.util.function.Function<E, String> name) {
        Stream<E> page = entities.skip(startIndex);
        if (maxResults >= 0) {
            page = page.limit(maxResults);
        }
        return page.map(entity -> returnType == String.class ? (T) name.apply(entity) : (T) entity).collect(Collectors.toList());
    }

    private static boolean matches(SearchRestriction restriction, String name, Map<String, Set<String>> attributes) {
        if (restriction == null) {
            return true;
        }
        if (restriction instanceof BooleanRestriction) {
            BooleanRestriction bool = (BooleanRestriction) restriction;
            Stream<SearchRestriction> parts = bool.getRestrictions().stream();
            return bool.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND
                    ? parts.allMatch(r -> matches(r, name, attributes))
                    : parts.anyMatch(r -> matches(r, name, attributes));
        }
        if (restriction instanceof PropertyRestriction) {
            PropertyRestriction<?> property = (PropertyRestriction<?>) restriction;
            // Only "name" is read from the entity itself. Every other property, such as an email
            // or display name, is looked up among the attributes, whereas Crowd matches those
            // against the entity's own fields.
            boolean onName = "name".equals(property.getProperty().getPropertyName());
            Set<String> values = onName ? Set.of(name) : attributes.getOrDefault(property.getProperty().getPropertyName(), Set.of());
            String wanted = String.valueOf(property.getValue());
            return values.stream().anyMatch(value -> {
                // Names are compared in lower case but attribute values as stored, so "Dev" does
                // not match "dev" in an attribute search; Crowd's internal directories match
                // attribute values ignoring case.
                String v = onName ? key(value) : value;
                String w = onName ? key(wanted) : wanted;
                return property.getMatchMode() == MatchMode.EXACTLY_MATCHES ? v.equals(w) : v.startsWith(w);
            });
        }
        throw new IllegalArgumentException("Unsupported restriction " + restriction);
    }

    // ---- users

    @Override
    public synchronized User findUserByName(long directoryId, String userName) throws DirectoryNotFoundException, UserNotFoundException {
        return user(directoryId, userName).copy();
    }

    @Override
    public synchronized UserWithAttributes findUserWithAttributesByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException {
        return user(directoryId, userName).copy();
    }

    @Override
    public synchronized User addUser(long directoryId, UserTemplate user) throws DirectoryNotFoundException, UserAlreadyExistsException {
        Store store = store(directoryId);
        if (store.users.containsKey(key(user.getName()))) {
            throw new UserAlreadyExistsException("User " + user.getName() + " already exists");
        }
        StoredUser stored = new StoredUser(user);
        store.users.put(key(user.getName()), stored);
        return stored.copy();
    }

    @Override
    public synchronized User updateUser(long directoryId, UserTemplate user) throws DirectoryNotFoundException, UserNotFoundException {
        StoredUser stored = user(directoryId, user.getName());
        stored.setActive(user.isActive());
        stored.setEmailAddress(user.getEmailAddress());
        stored.setDisplayName(user.getDisplayName());
        stored.setFirstName(user.getFirstName());
        stored.setLastName(user.getLastName());
        return stored.copy();
    }

    @Override
    public synchronized User renameUser(long directoryId, String oldName, String newName)
            throws DirectoryNotFoundException, UserNotFoundException, UserAlreadyExistsException {
        Store store = store(directoryId);
        StoredUser stored = user(directoryId, oldName);
        if (!key(oldName).equals(key(newName)) && store.users.containsKey(key(newName))) {
            throw new UserAlreadyExistsException("User " + newName + " already exists");
        }
        store.users.remove(key(oldName));
        stored.setName(newName);
        store.users.put(key(newName), stored);
        store.userMembers.values().forEach(members -> {
            if (members.remove(key(oldName))) {
                members.add(key(newName));
            }
        });
        return stored.copy();
    }

    @Override
    public synchronized void storeUserAttributes(long directoryId, String userName, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, UserNotFoundException {
        StoredUser user = user(directoryId, userName);
        attributes.forEach((name, values) -> user.attributes.put(name, new LinkedHashSet<>(values)));
    }

    @Override
    public synchronized void removeUserAttributes(long directoryId, String userName, String attributeName)
            throws DirectoryNotFoundException, UserNotFoundException {
        user(directoryId, userName).attributes.remove(attributeName);
    }

    @Override
    public synchronized void removeUser(long directoryId, String userName) throws DirectoryNotFoundException, UserNotFoundException {
        user(directoryId, userName);
        Store store = store(directoryId);
        store.users.remove(key(userName));
        store.userMembers.values().forEach(members -> members.remove(key(userName)));
    }

    // ---- groups

    @Override
    public synchronized Group findGroupByName(long directoryId, String groupName) throws DirectoryNotFoundException, GroupNotFoundException {
        return findGroupWithAttributesByName(directoryId, groupName);
    }

    @Override
    public synchronized GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException {
        StoredGroup group = group(directoryId, groupName);
        return group.renamed(group.getName());
    }

    @Override
    public synchronized Group addGroup(long directoryId, GroupTemplate group) throws DirectoryNotFoundException, InvalidGroupException {
        Store store = store(directoryId);
        if (store.groups.containsKey(key(group.getName()))) {
            throw new InvalidGroupException("Group " + group.getName() + " already exists");
        }
        StoredGroup stored = new StoredGroup(group.getName(), directoryId, group.getType());
        store.groups.put(key(group.getName()), stored);
        return stored.renamed(stored.getName());
    }

    @Override
    public synchronized Group renameGroup(long directoryId, String oldName, String newName)
            throws DirectoryNotFoundException, GroupNotFoundException, InvalidGroupException {
        Store store = store(directoryId);
        StoredGroup stored = group(directoryId, oldName);
        if (!key(oldName).equals(key(newName)) && store.groups.containsKey(key(newName))) {
            throw new InvalidGroupException("Group " + newName + " already exists");
        }
        store.groups.remove(key(oldName));
        store.groups.put(key(newName), stored.renamed(newName));
        for (Map<String, Set<String>> members : List.of(store.userMembers, store.groupMembers)) {
            Set<String> own = members.remove(key(oldName));
            if (own != null) {
                members.put(key(newName), own);
            }
        }
        store.groupMembers.values().forEach(members -> {
            if (members.remove(key(oldName))) {
                members.add(key(newName));
            }
        });
        return store.groups.get(key(newName)).renamed(newName);
    }

    @Override
    public synchronized void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, GroupNotFoundException {
        StoredGroup group = group(directoryId, groupName);
        attributes.forEach((name, values) -> group.attributes.put(name, new LinkedHashSet<>(values)));
    }

    @Override
    public synchronized void removeGroupAttributes(long directoryId, String groupName, String attributeName)
            throws DirectoryNotFoundException, GroupNotFoundException {
        group(directoryId, groupName).attributes.remove(attributeName);
    }

    @Override
    public synchronized void removeGroup(long directoryId, String groupName) throws DirectoryNotFoundException, GroupNotFoundException {
        group(directoryId, groupName);
        Store store = store(directoryId);
        store.groups.remove(key(groupName));
        store.userMembers.remove(key(groupName));
        store.groupMembers.remove(key(groupName));
        store.groupMembers.values().forEach(members -> members.remove(key(groupName)));
    }

    // ---- memberships

    @Override
    public synchronized void addUserToGroup(long directoryId, String userName, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException {
        user(directoryId, userName);
        group(directoryId, groupName);
        store(directoryId).userMembers.computeIfAbsent(key(groupName), g -> new HashSet<>()).add(key(userName));
    }

    @Override
    public synchronized void addGroupToGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryNotFoundException, GroupNotFoundException {
        group(directoryId, childGroup);
        group(directoryId, parentGroup);
        store(directoryId).groupMembers.computeIfAbsent(key(parentGroup), g -> new HashSet<>()).add(key(childGroup));
    }

    @Override
    public synchronized void removeUserFromGroup(long directoryId, String userName, String groupName)
            throws DirectoryNotFoundException, UserNotFoundException, GroupNotFoundException {
        user(directoryId, userName);
        group(directoryId, groupName);
        // A user who is not a member of the group is passed over silently, where Crowd's directory
        // manager throws MembershipNotFoundException.
        store(directoryId).userMembers.getOrDefault(key(groupName), new HashSet<>()).remove(key(userName));
    }

    @Override
    public synchronized void removeGroupFromGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryNotFoundException, GroupNotFoundException {
        group(directoryId, childGroup);
        group(directoryId, parentGroup);
        // A child group that is not a member of the parent is passed over silently, where Crowd's
        // directory manager throws MembershipNotFoundException.
        store(directoryId).groupMembers.getOrDefault(key(parentGroup), new HashSet<>()).remove(key(childGroup));
    }
}
