/*
 * Writes a ScimResponse to the servlet response. It logs the status, and the body only at trace
 * level, then adds headers, sets the status and UTF-8 encoding, and serializes any JSON body to
 * the writer.
 */
package com.valvotra.scim;

import com.atlassian.json.jsonorg.JSONObject;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.control.Option;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScimResponseWriter {

    private static final Logger log = LoggerFactory.getLogger(ScimResponseWriter.class);

    private final HttpServletResponseFacade response;

    public ScimResponseWriter(HttpServletResponseFacade response) {
        this.response = response;
    }

    private void write(ScimResponseCode status, Option<JSONObject> body, Map<String, List<String>> responseHeaders) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("<<< {} {}: {}", status.intValue(), status.name(), body.map(JSONObject::toString).getOrElse("<empty body>"));
        } else {
            log.debug("<<< {} {}: {}", status.intValue(), status.name(), "<Enable trace log level to see Response body in log>");
        }
        // addHeader keeps every value, so a list of two values sends the header twice.
        responseHeaders.forEach((name, values) -> values.forEach(val -> response.addHeader(name, val)));

        response.setStatus(status.intValue());
        // Set before getWriter is called, because a writer that has already been obtained keeps
        // its earlier encoding.
        response.setCharacterEncoding("UTF-8");

        // Without a body nothing is written, so the response carries only status and headers.
        if (body.isDefined()) {
            body.get().write(response.getWriter());
        }
    }

    public void write(ScimResponse scimResponse) throws IOException {
        write(scimResponse.getStatus(), scimResponse.getResponseJson(), scimResponse.getResponseHeaders());
    }
}
