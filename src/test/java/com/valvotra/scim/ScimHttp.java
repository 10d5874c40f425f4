/*
 * Test harness: start builds a StandInHost in a temporary home, runs it on a port the system picks
 * and returns a client bound to a first tenant; tenant adds further tenants to the same host, and
 * restart replaces the host on the same home while keeping a tenant. Requests go through call,
 * which prefixes the tenant path and adds the bearer token and the SCIM content type, and then
 * through RawCall.with, which merges the headers and sends with one shared HttpClient. user, patch
 * and createGroup build the JSON bodies the tests send.
 */
package com.valvotra.scim;

import com.atlassian.crowd.embedded.api.Directory;

import io.vavr.control.Option;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;

import standin.host.StandInHost;

/**
 * Test helper: the stand-in host serving the SCIM servlet, and a client for one tenant of it.
 */
public class ScimHttp {

    /**
     * Shared by every instance in the JVM, so tenant ids t1, t2 and so on never repeat, even when
     * several test classes start their own hosts.
     */
    private static final AtomicInteger TENANTS = new AtomicInteger();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public final StandInHost host;
    public final Server server;
    public final String tenant;
    public final Directory directory;
    private final String token;

    public static final class Response {
        public final int status;
        public final String text;
        /**
         * Kept for header checks such as ETag; text is read once here, and json parses it again on
         * each call.
         */
        public final HttpResponse<String> raw;

        Response(HttpResponse<String> raw) {
            this.raw = raw;
            this.status = raw.statusCode();
            this.text = raw.body();
        }

        public JSONObject json() {
            return new JSONObject(text);
        }
    }

    private ScimHttp(StandInHost host, Server server, String tenant, Directory directory, String token) {
        this.host = host;
        this.server = server;
        this.tenant = tenant;
        this.directory = directory;
        this.token = token;
    }

    /**
     * A new host (jira) with one tenant, served on a free port.
     */
    public static ScimHttp start(Option<String> shadowPrefix) throws Exception {
        StandInHost host = new StandInHost("jira", "9.12.0", Files.createTempDirectory("scim-home"));
        Server server = host.start(0, shadowPrefix);
        // This tenant-less instance only serves to call tenant(), whose result carries the first
        // tenant.
        return new ScimHttp(host, server, null, null, null).tenant();
    }

    /**
     * A client for a new tenant of the same host.
     */
    public ScimHttp tenant() throws Exception {
        String tenantId = "t" + TENANTS.incrementAndGet();
        // The token is derived from the id, e.g. t3 gets token-t3; tests that build requests by
        // hand rely on this form.
        Directory dir = host.addTenant(tenantId, "token-" + tenantId);
        return new ScimHttp(host, server, tenantId, dir, "token-" + tenantId);
    }

    /**
     * Stops this host and starts a new one on the same home, with this tenant again.
     */
    public ScimHttp restart() throws Exception {
        // The new host reads the old home, so data written earlier survives, and the tenant is
        // registered again with the same id and token so that existing ids and paths keep working.
        // The new server starts on a fresh free port, which base() reads back.
        server.stop();
        StandInHost next = new StandInHost("jira", "9.12.0", home());
        Directory dir = next.addTenant(tenant, token);
        return new ScimHttp(next, next.start(0, Option.none()), tenant, dir, token);
    }

    public Path home() {
        // Throws if the host has no local home directory.
        return host.applicationProperties.getLocalHomeDirectory().orElseThrow();
    }

    public String base() {
        // Port 0 was asked for at start, so the real port is read back from the first connector.
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/plugins/servlet/scim/";
    }

    /**
     * path is relative to the tenant, e.g. "v2/Users"; headers are name, value pairs.
     */
    public Response call(String method, String path, String body, String... headers) throws Exception {
        // The defaults go first so that extra headers with the same name replace them; a header
        // given with a null value is dropped, e.g. "Authorization", null sends no token.
        return raw(method, base() + tenant + "/" + path, body, "Authorization", "Bearer " + token,
                "Content-Type", "application/scim+json").with(headers);
    }

    public Response get(String path) throws Exception {
        return call("GET", path, null);
    }

    public Response post(String path, String body) throws Exception {
        return call("POST", path, body);
    }

    public static RawCall raw(String method, String url, String body, String... headers) {
        return new RawCall(method, url, body, headers);
    }

    public static final class RawCall {
        private final String method;
        private final String url;
        private final String body;
        private final String[] headers;

        RawCall(String method, String url, String body, String[] headers) {
            this.method = method;
            this.url = url;
            this.body = body;
            this.headers = headers;
        }

        public Response with(String... more) throws Exception {
            // Only spaces and double quotes are percent-encoded, which covers the filter strings
            // the tests put in query strings; a null body sends no body at all.
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url.replace(" ", "%20").replace("\"", "%22")))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            java.util.Map<String, String> all = new java.util.LinkedHashMap<>();
            // Headers come as name, value pairs, so each array must have an even length; the
            // LinkedHashMap keeps first-seen order, while a later pair with the same name
            // overwrites the value.
            for (int i = 0; i < headers.length; i += 2) {
                all.put(headers[i], headers[i + 1]);
            }
            for (int i = 0; i < more.length; i += 2) {
                all.put(more[i], more[i + 1]);
            }
            all.forEach((name, value) -> {
                // A null value leaves the header out instead of sending it.
                if (value != null) {
                    b.header(name, value);
                }
            });
            return new Response(CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString()));
        }
    }

    public static String user(String userName) {
        return "{\"schemas\":[\"urn:ietf:params:scim:schemas:core:2.0:User\"],\"userName\":\"" + userName
                + "\",\"name\":{\"givenName\":\"G\",\"familyName\":\"" + userName + "\"},\"emails\":[{\"value\":\""
                + userName + "@example.org\",\"primary\":true}]}";
    }

    public String createUser(String userName) throws Exception {
        return post("v2/Users", user(userName)).json().getString("id");
    }

    public String createGroup(String displayName, String... memberIds) throws Exception {
        StringBuilder members = new StringBuilder();
        for (String id : memberIds) {
            // Commas go only between entries; with no ids the members array is empty.
            members.append(members.length() == 0 ? "" : ",").append("{\"value\":\"").append(id).append("\"}");
        }
        return post("v2/Groups", "{\"displayName\":\"" + displayName + "\",\"members\":[" + members + "]}").json().getString("id");
    }

    public static String patch(String operations) {
        return "{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"],\"Operations\":[" + operations + "]}";
    }
}
