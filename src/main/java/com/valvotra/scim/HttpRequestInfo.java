/*
 * Captures, once at construction, the parts of a servlet request that SCIM handling needs: method,
 * scheme, host, port, URI, query string, and the header and parameter maps built by ServletUtil.
 * It also splits the request URI at the last "/scim/" marker into a servlet base and a
 * tenant-relative path. ScimRequestReader later splits that path into tenant, version, resource
 * and id, and MetaUrlBuilder reuses the servlet base. All fields are final, so later reads see the
 * request as it was when this object was built.
 */
package com.valvotra.scim;

import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.valvotra.scim.util.ServletUtil;

import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.control.Option;

import org.apache.commons.lang3.StringUtils;

public class HttpRequestInfo {

    private static final String SCIM_SERVICE_PATH_MARKER = "/scim/";
    private final String method;
    private final String scheme;
    private final int serverPort;
    private final String requestURI;
    /**
     * requestURI from the forward slash that ends the last SCIM servlet path marker, e.g.
     *
     * <p>'{@code /base/scim/{tenantId}/{version}/Users}'</p>
     * <p>'{@code /{tenantId}/{version}/Users}'</p>
     *
     */
    private final String internalRequestURI;

    private final Map<String, List<String>> headerMap;
    private final Map<String, List<String>> parameterMap;
    private final String serverName;
    private final String servletBase;
    private final Option<String> queryString;

    public HttpRequestInfo(HttpServletRequestFacade req) {
        this.method = req.getMethod();
        this.scheme = req.getScheme();
        this.requestURI = req.getRequestURI();
        this.queryString = Option.of(req.getQueryString());
        this.serverPort = req.getServerPort();
        this.serverName = req.getServerName();
        this.headerMap = ServletUtil.getHeaderMap(req);
        this.parameterMap = ServletUtil.getParameterMap(req);

        // This is the index of the slash that ends the last marker. For '/base/scim/t1/v2/Users',
        // lastIndexOf gives 5, and 5 + 6 - 1 is 10, so the internal URI is '/t1/v2/Users' and the
        // servlet base is '/base/scim'. With no marker, lastIndexOf yields -1 and idx becomes 4.
        int idx = StringUtils.lastIndexOf(requestURI, SCIM_SERVICE_PATH_MARKER) + SCIM_SERVICE_PATH_MARKER.length() - 1;
        this.internalRequestURI = StringUtils.substring(requestURI, idx, requestURI.length());
        this.servletBase = StringUtils.substring(requestURI, 0, idx);
    }

    public String getRequestURI() {
        return requestURI;
    }

    public Option<String> getQueryString() {
        return queryString;
    }

    public Map<String, List<String>> getHeaderMap() {
        return headerMap;
    }

    public Map<String, List<String>> getParameterMap() {
        return parameterMap;
    }

    public String getInternalRequestURI() {
        return internalRequestURI;
    }

    public String getServletBase() {
        return servletBase;
    }

    public String getMethod() {
        return method;
    }

    public String getScheme() {
        return scheme;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getServerName() {
        return serverName;
    }
}
