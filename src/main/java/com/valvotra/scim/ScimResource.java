/*
 * Enumerates the SCIM endpoints the servlet serves and maps between URI path segments, resource
 * type names and constants. Most constants use one path segment for every version, while
 * SERVICE_PROVIDER_CONFIG asks the version for its segment. A static index built from every
 * resource and version pair lets fromEndpointValue resolve a segment in one lookup.
 */
package com.valvotra.scim;

import io.vavr.Tuple;
import io.vavr.collection.Iterator;
import io.vavr.collection.Map;
import io.vavr.control.Option;

import org.apache.commons.lang3.StringUtils;

/**
 * Resources supported by SCIM servlet.
 *
 */
public enum ScimResource {

    USERS("Users") {
        @Override
        public String typeString() {
            return "User";
        }
    },
    GROUPS("Groups") {
        @Override
        public String typeString() {
            return "Group";
        }
    },
    SCHEMAS("Schemas"),
    BULK("Bulk"),
    ME("Me"),
    SERVICE_PROVIDER_CONFIG("ServiceProviderConfig") {
        @Override
        public String endpointValue(ScimVersion v) {
            // v.fold chooses, by version, between 'ServiceProviderConfigs' and the plain
            // 'ServiceProviderConfig'.
            return v.fold(() -> "ServiceProviderConfigs", () -> endpointValue);
        }
    },
    RESOURCE_TYPES("ResourceTypes");

    /**
     * Keys are every endpoint value under every version, so a segment that differs by version is
     * found under each spelling. Lookup is case-sensitive, so 'users' misses and fromEndpointValue
     * throws.
     */
    private static final Map<String, ScimResource> ENDPOINT_VALUE_INDEX =
            Iterator.of(values())
                    .toStream()
                    .crossProduct(Iterator.of(ScimVersion.values()))
                    .map(cpTuple -> cpTuple.map((resource, version) -> Tuple.of(resource.endpointValue(version), resource)))
                    .toMap(tup -> tup._1, tup -> tup._2);
    final String endpointValue;

    ScimResource(String endpointValue) {
        this.endpointValue = endpointValue;
    }

    /**
     * @param v SCIM version
     * @return resource path in URI
     */
    public String endpointValue(ScimVersion v) {
        return endpointValue;
    }

    /**
     * @return ScimResourceType type
     */
    public String typeString() {
        return endpointValue;
    }

    public static Option<ScimResource> fromTypeString(String type) {
        // Case-insensitive, unlike fromEndpointValue: 'User' or 'USER' gives USERS, and any other
        // type, including null, gives none.
        if (StringUtils.equalsIgnoreCase(type, "user")) {
            return Option.of(USERS);
        } else if (StringUtils.equalsIgnoreCase(type, "group")) {
            return Option.of(GROUPS);
        }
        return Option.none();
    }

    public static ScimResource fromEndpointValue(String resource) {
        return ENDPOINT_VALUE_INDEX.get(resource)
                .getOrElseThrow(() -> new IllegalArgumentException("'" + resource + "' it not a valid endpoint value"));
    }
}
