/*
 * Collects the string literals shared across the SCIM code: the JSON attribute names of users,
 * groups, list, error and patch messages, plus the schema URNs that are written into or matched
 * against a resource's schemas array. Interface fields are implicitly public static final, so
 * callers use them by static import, as JsonContainerContext does with SCHEMAS and ID to keep
 * those two fields unchanged when a root resource is replaced. JSON keys are case-sensitive, so
 * the capitalised names such as Resources, Errors and Operations must keep their exact spelling.
 */
package com.valvotra.scim.schema;

public interface ScimConstants {
    String EXTERNAL_ID = "externalId";
    String ACTIVE = "active";
    String SCHEMAS = "schemas";
    String META = "meta";
    String USER_TYPE = "userType";
    String ID = "id";
    String USER_NAME = "userName";
    String EMAILS = "emails";
    String NAME = "name";
    String CREATED = "created";
    String LAST_MODIFIED = "lastModified";
    String LOCATION = "location";
    String PASSWORD = "password";
    String VERSION = "version";
    String DISPLAY_NAME = "displayName";
    String MEMBERS = "members";
    /**
     * An HTTP header name, not a JSON attribute key like its neighbours.
     */
    String HEADER_ETAG = "ETag";
    String RESOURCE_TYPE = "resourceType";
    String START_INDEX = "startIndex";
    String ITEMS_PER_PAGE = "itemsPerPage";
    String TOTAL_RESULTS = "totalResults";
    /**
     * Capitalised, like ERRORS and OPERATIONS, unlike the lower-case resource attribute names
     * around it.
     */
    String RESOURCES = "Resources";
    String VALUE = "value";
    String DISPLAY = "display";
    String REF = "$ref";
    String TYPE = "type";
    String NAME_FAMILY = "familyName";
    String NAME_GIVEN = "givenName";
    String NAME_FORMATTED = "formatted";
    String NAME_MIDDLE = "middleName";
    String GROUPS = "groups";
    String PRIMARY = "primary";
    /**
     * The 1.0 URNs start with urn:scim, while the 2.0 ones below start with urn:ietf:params:scim,
     * so a version 1.0 URN never matches a version 2.0 URN.
     */
    String SCHEMA_CORE_V1 = "urn:scim:schemas:core:1.0";
    String SCHEMA_ENTERPRISE_V1 = "urn:scim:schemas:extension:enterprise:1.0";
    String SCHEMA_LIST_RESPONSE_V1 = "urn:scim:schemas:core:1.0:ListResponse";
    String SCHEMA_LIST_RESPONSE_V2 = "urn:ietf:params:scim:api:messages:2.0:ListResponse";
    String SCHEMA_RESOURCE_TYPE_V2 = "urn:ietf:params:scim:schemas:core:2.0:ResourceType";
    String SCHEMA_USER_V2 = "urn:ietf:params:scim:schemas:core:2.0:User";
    String SCHEMA_USER_ENTERPRISE_V2 = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User";
    String SCHEMA_GROUP_V2 = "urn:ietf:params:scim:schemas:core:2.0:Group";
    String SCHEMA_BULK_RESPONSE_V2 = "urn:ietf:params:scim:api:messages:2.0:BulkResponse";
    String SCHEMA_ERROR_V2 = "urn:ietf:params:scim:api:messages:2.0:Error";
    String SCHEMA_SERVICE_PROVIDER_CONFIG_V2 = "urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig";
    String SCHEMA_PATCH_OP_V2 = "urn:ietf:params:scim:api:messages:2.0:PatchOp";

    // Error Schema
    String ERRORS = "Errors";
    String DESCRIPTION = "description";
    String CODE = "code";
    String RESPONSE = "response";
    String DETAIL = "detail";
    String STATUS = "status";
    String SCIM_TYPE = "scimType";

    // Patch Schema
    String OPERATIONS = "Operations";
    String OP = "op";
    String PATH = "path";
    /**
     * Holds the same literal as VALUE, under a separate name for the value member of a patch
     * operation.
     */
    String PATCH_VALUE = "value";

    // Extension Enterprise
    String EXT_MANAGER = "manager";
}
