// Stand-in for the servlet facade the host hands the plug-in (com.obtetro.servlet.http), over javax.servlet.
package com.obtetro.servlet.http;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands every request, whatever its method, to serviceKsso.
 */
public abstract class HttpServletFacade extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        serviceKsso(new HttpServletRequestFacade(req), new HttpServletResponseFacade(resp));
    }

    public abstract void serviceKsso(HttpServletRequestFacade request, HttpServletResponseFacade response)
            throws IOException;
}
