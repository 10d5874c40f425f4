/*
 * Turns a servlet request into a ScimRequest or a Left error message. parseRequest captures
 * HttpRequestInfo and logs it with credential and cookie headers redacted. It then splits the
 * tenant-relative path into tenant, version, resource and optional id, and reads the body, capped
 * at 4 MiB, as an optional JSON object. Path errors give a Left. An oversized declared length or a
 * read failure throws IOException, and a body that is not valid JSON is logged and dropped.
 */
package com.valvotra.scim;

import com.atlassian.json.jsonorg.JSONObject;
import com.google.common.base.Charsets;
import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.Tuple;
import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScimRequestReader {

    private static final Logger log = LoggerFactory.getLogger(ScimRequestReader.class);
    /**
     * 4096 * 1024 = 4,194,304 bytes, the most body bytes read.
     */
    private static final int MAX_PAYLOAD_LIMIT = 4096 * 1024;
    /**
     * Matched against header names ignoring case, and used only for the debug log; the ScimRequest
     * still carries the original values.
     */
    private static final List<String> SENSITIVE_HEADERS = List.of(
            "authorization",
            "scimauthorization",
            "proxy-authorization",
            "cookie"
    );

    private static final String REDACTED = "<redacted>";
    private final HttpServletRequestFacade req;

    public ScimRequestReader(HttpServletRequestFacade req) {
        this.req = req;
    }


    /**
     * @return parsed request details
     * @throws IOException when unable to read data from request stream
     */
    public Either<String, ScimRequest> parseRequest() throws IOException {

        HttpRequestInfo requestInfo = new HttpRequestInfo(req);
        log.debug(">>> {} {}, parameterMap:({}), headerMap:({})",
                requestInfo.getMethod(), requestInfo.getRequestURI(), requestInfo.getParameterMap(),
                redactSensitiveHeaders(requestInfo.getHeaderMap()));

        // StringUtils.split drops empty tokens, so '/t1/v2/Users/42' gives [t1, v2, Users, 42],
        // and a trailing or doubled slash adds no parts.
        String[] parts = StringUtils.split(requestInfo.getInternalRequestURI(), "/");
        if ((parts == null || parts.length < 3) && req.getRequestURI() != null) {
            // The regex strips carriage returns, question marks and newlines so that the URI stays
            // on one log line.
            log.warn("Bad request URI: {}", req.getRequestURI().replaceAll("[\\r?\n]+", ""));
            return Either.left("Bad request URI: " + req.getRequestURI());
        }

        String tenantId = parts[0];
        // An unknown version or resource name gives a Left, as a short URI does.
        Try<ScimVersion> scimVersion = Try.of(() -> ScimVersion.fromString(parts[1]));
        Try<ScimResource> scimResource = Try.of(() -> ScimResource.fromEndpointValue(parts[2]));
        if (scimVersion.isFailure() || scimResource.isFailure()) {
            return Either.left("Bad request URI: " + req.getRequestURI());
        }
        // Only parts[3] becomes the resource id; any further segments are ignored.
        Option<String> resourceId = (parts.length > 3) ? Option.of(parts[3]) : Option.none();

        // The body is read only after the path checks pass, so a bad URI never consumes the input
        // stream.
        Option<JSONObject> jsonBody = parseJsonBody(req);
        ScimRequest scimRequest = new ScimRequest(scimVersion.get(), tenantId, scimResource.get(), resourceId, requestInfo, jsonBody);
        return Either.right(scimRequest);
    }

    private static Map<String, List<String>> redactSensitiveHeaders(Map<String, List<String>> headerMap) {
        return headerMap.map((name, values) -> SENSITIVE_HEADERS.exists(sensitive -> sensitive.equalsIgnoreCase(name))
                ? Tuple.of(name, List.of(REDACTED))
                : Tuple.of(name, values));
    }

    private static Option<JSONObject> parseJsonBody(HttpServletRequestFacade request) throws IOException {
        // An unknown, negative length passes this check, and the bounded stream then limits the
        // read instead.
        if (request.getContentLength() > MAX_PAYLOAD_LIMIT) {
            throw new IOException("Content-length " + request.getContentLength() + " exceeds maximum payload limit: " + MAX_PAYLOAD_LIMIT);
        }
        BoundedInputStream boundedInputStream = new BoundedInputStream(request.getInputStream(), MAX_PAYLOAD_LIMIT);
        // Without a declared charset, the body is decoded as UTF-8 (RFC 7644, section 3.8).
        String encoding = Option.of(request.getCharacterEncoding()).getOrElse(Charsets.UTF_8.displayName());
        // Blank bodies give none. A parse failure is logged at warn and also gives none, so
        // callers cannot tell an empty body from invalid JSON.
        return Option.of(IOUtils.toString(boundedInputStream, encoding))
                .filter(StringUtils::isNotBlank)
                .peek(body -> {
                    if (log.isTraceEnabled()) {
                        log.trace("Request body: {}", body);
                    } else {
                        log.debug("<Enable trace log level to see Request body in log>");
                    }
                })
                .map(body -> Try.of(() -> new JSONObject(new StringKeyJSONTokener(body)))
                        .onFailure(t -> log.warn("Ignoring invalid JSON request body: {}", t.getMessage()))
                        .toOption())
                .flatMap(o -> o);
    }
}
