// Stand-in for the Atlassian host's API (Crowd): only what the plug-in calls.
package com.atlassian.crowd.embedded.impl;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;

import java.util.Map;
import java.util.Set;

/**
 * Copies a builder's values into final fields. Map.copyOf and Set.copyOf make attributes and
 * operations unmodifiable and throw NullPointerException on a null map, set, key or value, so a
 * builder filled from a directory returning null attributes fails at toDirectory().
 */
public final class ImmutableDirectory implements Directory {

    private final Long id;
    private final String name;
    private final DirectoryType type;
    private final String implementationClass;
    private final Map<String, String> attributes;
    private final Set<OperationType> allowedOperations;

    private ImmutableDirectory(Builder b) {
        this.id = b.id;
        this.name = b.name;
        this.type = b.type;
        this.implementationClass = b.implementationClass;
        this.attributes = Map.copyOf(b.attributes);
        this.allowedOperations = Set.copyOf(b.allowedOperations);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(Directory directory) {
        Builder b = new Builder();
        b.setId(directory.getId());
        b.setName(directory.getName());
        b.setType(directory.getType());
        b.setImplementationClass(directory.getImplementationClass());
        b.setAttributes(directory.getAttributes());
        b.setAllowedOperations(directory.getAllowedOperations());
        return b;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DirectoryType getType() {
        return type;
    }

    @Override
    public String getImplementationClass() {
        return implementationClass;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public Set<OperationType> getAllowedOperations() {
        return allowedOperations;
    }

    @Override
    public String toString() {
        return "Directory{id=" + id + ", name='" + name + "', type=" + type + '}';
    }

    public static final class Builder {
        private Long id;
        private String name;
        private DirectoryType type;
        private String implementationClass;
        private Map<String, String> attributes = Map.of();
        private Set<OperationType> allowedOperations = Set.of();

        public Builder setId(Long id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setType(DirectoryType type) {
            this.type = type;
            return this;
        }

        public Builder setImplementationClass(String implementationClass) {
            this.implementationClass = implementationClass;
            return this;
        }

        /**
         * Null keys or values are refused.
         */
        public Builder setAttributes(Map<String, String> attributes) {
            this.attributes = attributes;
            return this;
        }

        public Builder setAllowedOperations(Set<OperationType> allowedOperations) {
            this.allowedOperations = allowedOperations;
            return this;
        }

        public Directory toDirectory() {
            return new ImmutableDirectory(this);
        }
    }
}
