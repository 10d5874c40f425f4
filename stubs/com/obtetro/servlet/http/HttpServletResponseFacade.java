// Stand-in for the servlet facade the host hands the plug-in (com.obtetro.servlet.http), over javax.servlet.
package com.obtetro.servlet.http;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class HttpServletResponseFacade extends HttpServletResponseWrapper {

    public HttpServletResponseFacade(HttpServletResponse response) {
        super(response);
    }
}
