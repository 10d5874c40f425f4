// Stand-in for the servlet facade the host hands the plug-in (com.obtetro.servlet.http), over javax.servlet.
package com.obtetro.servlet.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpServletRequestFacade extends HttpServletRequestWrapper {

    public HttpServletRequestFacade(HttpServletRequest request) {
        super(request);
    }
}
