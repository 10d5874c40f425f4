/*
 * Converts users, groups, memberships and list pages into SCIM JSON, picking the schema URNs
 * through version.fold and adding the V2_0-only fields when version is V2_0. Optional attributes
 * are written only when the response attribute filter accepts their names. The schemas, id and
 * meta fields, and externalId when present, are written whatever the filter says. The meta block
 * carries ISO instant timestamps, a location built by metaUrlBuilder, and the object's weak ETag
 * as version.
 */
package com.valvotra.scim.schema.marshaller;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.MetaUrlBuilder;
import com.valvotra.scim.ScimResource;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.schema.vo.ScimGroup;
import com.valvotra.scim.schema.vo.ScimMembership;
import com.valvotra.scim.schema.vo.ScimName;
import com.valvotra.scim.schema.vo.ScimObject;
import com.valvotra.scim.schema.vo.ScimUser;
import com.valvotra.scim.schema.vo.ScimUserEnterpriseAttrs;

import io.vavr.Function1;
import io.vavr.collection.List;

import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple marshaller to convert fragments of the SCIM API (e.g. User, Group) to JSON.
 *
 * This is an immutable thread-safe class.
 */
public class FragmentMarshaller {

    private final ScimVersion version;
    private final ResponseAttributeFilter responseAttributeFilter;
    private final MetaUrlBuilder metaUrlBuilder;

    public FragmentMarshaller(ScimVersion version,
            ResponseAttributeFilter responseAttributeFilter,
            MetaUrlBuilder metaUrlBuilder) {
        this.version = version;
        this.responseAttributeFilter = responseAttributeFilter;
        this.metaUrlBuilder = metaUrlBuilder;
    }

    public JSONObject userJson(ScimUser user) {
        String primarySchema = version.fold(() -> "urn:scim:schemas:core:1.0",
            () -> "urn:ietf:params:scim:schemas:core:2.0:User");
        String enterpriseSchema = version.fold(() -> "urn:scim:schemas:extension:enterprise:1.0",
            () -> "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User");
        // schemas and id are written before any filter check, so attributes or excludedAttributes
        // can never drop them.
        JSONObject json = new JSONObject()
                .put("schemas", new JSONArray().put(primarySchema).put(enterpriseSchema))
                .put("id", user.getId());
        user.getExternalId().peek(externalId -> json.put("externalId", externalId));
        if (responseAttributeFilter.accept("userName")) {
            json.put("userName", user.getUserName());
        }
        if (responseAttributeFilter.accept("emails")) {
            json.put("emails", emails(user.getEmail()));
        }
        if (responseAttributeFilter.accept("name")) {
            json.put("name", name(user.getName()));
        }
        if (responseAttributeFilter.accept("active")) {
            json.put("active", user.isActive());
        }
        // getOrNull yields null for an absent value, and isNotEmpty(null) is false, so get() below
        // runs only for a present, non-empty userType.
        if (responseAttributeFilter.accept("userType") && StringUtils.isNotEmpty(user.getUserType().getOrNull())) {
            json.put("userType", user.getUserType().get());
        }
        if (responseAttributeFilter.accept("groups")) {
            json.put("groups", membershipListJson(user.getGroups()));
        }
        ScimUserEnterpriseAttrs enterpriseAttrs = user.getEnterpriseAttr();
        // The whole enterprise block is filtered by its schema URN as attribute name and is
        // written only when a manager id exists; with endpoint value E and manager id 42, $ref
        // becomes ../E/42.
        if (enterpriseAttrs.isDefined() && responseAttributeFilter.accept(enterpriseSchema)) {
            enterpriseAttrs.getManagerId().peek(
                managerId -> json.put(enterpriseSchema, new JSONObject().put("manager",
                    new JSONObject()
                            .put("value", managerId)
                            .put("$ref", String.format("../%s/%s",
                                ScimResource.USERS.endpointValue(version),
                                managerId)))));
        }
        // meta is added last and is not subject to the filter.
        json.put("meta", metaJson(user));
        return json;
    }

    public <T> JSONObject jsonListResponse(List<T> items, int startIndex, int itemsPerPage,
            int totalResults, Function1<T,JSONObject> itemMapper) {
        // Resources maps each item in order, and an empty list gives an empty array; the paging
        // numbers are written as the caller passes them.
        return new JSONObject()
            .put("schemas", new JSONArray().put(version.fold(
                () -> "urn:scim:schemas:core:1.0",
                () -> "urn:ietf:params:scim:api:messages:2.0:ListResponse")))
            .put("totalResults", totalResults)
            .put("itemsPerPage", itemsPerPage)
            .put("startIndex", startIndex)
            .put("Resources", items.map(itemMapper).foldLeft(new JSONArray(), JSONArray::put));
    }

    public JSONArray emails(String email) {
        // Always a single work email marked primary.
        return new JSONArray().put(
                new JSONObject().put("primary", true).put("value", email).put("type", "work"));
    }

    public JSONObject name(ScimName name) {
        // formatted is always written; the given, family and middle names appear only when
        // defined.
        JSONObject json = new JSONObject().put("formatted", name.getFormatted());
        name.getGivenName().peek(givenName -> json.put("givenName", givenName));
        name.getFamilyName().peek(familyName -> json.put("familyName", familyName));
        name.getMiddleName().peek(middleName -> json.put("middleName", middleName));
        return json;
    }

    public JSONObject metaJson(ScimObject scimObject) {
        // ISO_INSTANT writes the timestamps in UTC with a trailing Z.
        DateTimeFormatter dtf = DateTimeFormatter.ISO_INSTANT;
        JSONObject meta = new JSONObject()
            .put("created", dtf.format(scimObject.getCreated()))
            .put("lastModified", dtf.format(scimObject.getLastModified()))
            .put("location", metaUrlBuilder.url(scimObject.getResourceType(), scimObject.getId()))
            .put("version", scimObject.weakEtag());
        // resourceType exists only in the V2_0 meta block.
        if (version == ScimVersion.V2_0) {
            meta.put("resourceType", scimObject.getResourceType().typeString());
        }
        return meta;
    }

    public JSONObject groupJson(ScimGroup group) {
        String schema = version.fold(
            () -> "urn:scim:schemas:core:1.0",
            () -> "urn:ietf:params:scim:schemas:core:2.0:Group");
        JSONObject json = new JSONObject()
                .put("schemas", new JSONArray().put(schema))
                .put("id", group.getId());
        group.getExternalId().peek(externalId -> json.put("externalId", externalId));
        if (responseAttributeFilter.accept("displayName")) {
            json.put("displayName", group.getDisplayName());
        }
        if (responseAttributeFilter.accept("members")) {
            json.put("members", membershipListJson(group.getMembers()));
        }
        json.put("meta", metaJson(group));
        return json;
    }

    public JSONArray membershipListJson(List<? extends ScimMembership> memberships) {
        // foldLeft keeps the memberships in their original order.
        return memberships.foldLeft(new JSONArray(),
            (arr, membership) -> arr.put(membership(membership)));
    }

    public JSONObject membership(ScimMembership membership) {
        JSONObject json = new JSONObject()
            .put("value", membership.getValue())
            .put("display", membership.getDisplay());
        // V2_0 entries also get the membership type and a $ref URL built from the membership's
        // resource and its value.
        if (version == ScimVersion.V2_0) {
            json = json.put("type", membership.getType())
                       .put("$ref", metaUrlBuilder.url(membership.getResource(), membership.getValue()));
        }
        return json;
    }
}
