/*
 * Holds a response status, an optional JSON body and headers for ScimResponseWriter, stamped with
 * System.nanoTime at construction.
 */
package com.valvotra.scim;

import com.atlassian.json.jsonorg.JSONObject;

import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.control.Option;

import java.util.Objects;

public class ScimResponse {
    private final ScimResponseCode status;
    private final JSONObject responseJson;
    private final Map<String, List<String>> responseHeaders;
    private final long ts;

    /**
     * Rejects a null status, body or header map with NullPointerException.
     */
    public ScimResponse(ScimResponseCode status, JSONObject responseJson, Map<String, List<String>> responseHeaders) {
        this.status = Objects.requireNonNull(status);
        this.responseJson = Objects.requireNonNull(responseJson);
        this.responseHeaders = Objects.requireNonNull(responseHeaders);
        this.ts = System.nanoTime();
    }

    /**
     * For responses with no body, where getResponseJson then returns none; the arguments are not
     * null-checked here.
     */
    public ScimResponse(ScimResponseCode status, Map<String, List<String>> responseHeaders) {
        this.responseHeaders = responseHeaders;
        this.status = status;
        this.responseJson = null;
        this.ts = System.nanoTime();
    }

    public ScimResponseCode getStatus() {
        return status;
    }

    public Option<JSONObject> getResponseJson() {
        return Option.of(responseJson);
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public long getTs() {
        return ts;
    }
}
