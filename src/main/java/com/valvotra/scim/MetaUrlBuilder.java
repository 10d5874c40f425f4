/*
 * Builds absolute resource URLs for SCIM metadata from the incoming request. fromRequest fixes the
 * origin, servlet base, tenant and version once, and each url call appends the resource endpoint
 * and an optional id. Forwarded host, proto and port headers take precedence over the servlet's
 * own values.
 */
package com.valvotra.scim;

public class MetaUrlBuilder {
    private final String baseUrl;
    private final String servletBase;
    private final String tenantId;
    private final ScimVersion version;

    private MetaUrlBuilder(String baseUrl, String servletBase, String tenantId, ScimVersion version) {
        this.baseUrl = baseUrl;
        this.servletBase = servletBase;
        this.tenantId = tenantId;
        this.version = version;
    }

    public String url(ScimResource resource, String resourceId) {
        return String.format("%s/%s", url(resource), resourceId);
    }

    public String url(ScimResource resource) {
        // The resource segment depends on the version, so SERVICE_PROVIDER_CONFIG can yield a
        // different last segment per version.
        return String.format("%s%s/%s/%s/%s", baseUrl, servletBase, tenantId, version.pathValue(), resource.endpointValue(version));
    }

    public static MetaUrlBuilder fromRequest(ScimRequest request) {
        String hostname = getHostname(request);
        String scheme = getScheme(request);
        int port = getPort(request);
        // Ports 443 and 80 are left out whatever the scheme. Port 8443 gives ':8443', and port 80
        // under https gives no suffix.
        String portString = (port == 443 || port == 80) ? "" : String.format(":%d", port);
        String baseUrl = scheme + "://" + hostname + portString;
        String scimServletBase = request.getRequestInfo().getServletBase();
        return new MetaUrlBuilder(baseUrl, scimServletBase, request.getTenantId(), request.getScimVersion());
    }

    private static int getPort(ScimRequest request) {
        // A forwarded port header that is not an integer makes Integer.valueOf throw
        // NumberFormatException.
        return request.getScimHeaders().getXForwardedPort()
                .map(Integer::valueOf)
                .getOrElse(request.getRequestInfo().getServerPort());
    }

    private static String getScheme(ScimRequest request) {
        return request.getScimHeaders().getXForwardedProto().getOrElse(request.getRequestInfo().getScheme());
    }

    private static String getHostname(ScimRequest request) {
        return request.getScimHeaders().getXForwardedHost().getOrElse(request.getRequestInfo().getServerName());
    }
}
