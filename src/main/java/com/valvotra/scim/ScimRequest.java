/*
 * Immutable description of one parsed SCIM call: version, tenant, resource, optional resource id
 * and JSON body, plus the raw HTTP request info it came from. Query parameters and SCIM headers
 * are wrapped afresh from that info on each getter call. The HTTP method is parsed from its string
 * each time it is asked for.
 */
package com.valvotra.scim;

import com.atlassian.json.jsonorg.JSONObject;

import io.vavr.control.Option;

public class ScimRequest {
    private final ScimResource resource;
    private final ScimVersion scimVersion;
    private final Option<String> resourceId;
    private final String tenantId;
    private final HttpRequestInfo requestInfo;
    private final Option<JSONObject> jsonBody;
    private final long ts;


    public ScimRequest(
            ScimVersion scimVersion,
            String tenantId,
            ScimResource resource,
            Option<String> resourceId,
            HttpRequestInfo requestInfo,
            Option<JSONObject> jsonBody) {
        this.scimVersion = scimVersion;
        this.tenantId = tenantId;
        this.resource = resource;
        this.resourceId = resourceId;
        this.requestInfo = requestInfo;
        this.jsonBody = jsonBody;
        // A System.nanoTime reading, meaningful only for elapsed-time comparison with another
        // nanoTime reading in the same JVM, not as a wall-clock time.
        this.ts = System.nanoTime();
    }

    public ScimVersion getScimVersion() {
        return scimVersion;
    }

    public Option<JSONObject> getJsonBody() {
        return jsonBody;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Option<String> getResourceId() {
        return resourceId;
    }

    public HttpMethod getMethod() {
        // valueOf is case-sensitive and throws IllegalArgumentException for any method not in
        // HttpMethod, such as HEAD or OPTIONS.
        return HttpMethod.valueOf(requestInfo.getMethod());
    }

    public ScimResource getResource() {
        return resource;
    }

    public String getRequestURI() {
        return requestInfo.getRequestURI();
    }

    public ScimQueryParams getQueryParams() {
        return new ScimQueryParams(requestInfo.getParameterMap());
    }

    public ScimHeaders getScimHeaders() {
        return new ScimHeaders(requestInfo.getHeaderMap());
    }

    public HttpRequestInfo getRequestInfo() {
        return requestInfo;
    }

    public long getTs() {
        return ts;
    }

    @Override
    public String toString() {
        return "ScimRequest{" +
                "resource=" + resource +
                ", scimVersion=" + scimVersion +
                ", resourceId=" + resourceId +
                ", tenantId='" + tenantId + '\'' +
                ", requestInfo=" + requestInfo +
                ", jsonBody=" + jsonBody +
                '}';
    }
}
