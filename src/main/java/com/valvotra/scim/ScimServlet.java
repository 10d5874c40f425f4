/*
 * Serves SCIM v1 and v2 requests for multiple tenants: the constructor builds a fixed route tree
 * that maps version, resource, HTTP method and resource-id checks either to service methods or to
 * stub error handlers. Each request is timed, parsed into a ScimRequest, matched to a tenant SPI
 * supplied by the subclass, authenticated by that SPI and then handed to the router. Failures
 * along the way become SCIM error responses in the request's version format. Unparseable requests
 * get the v2 format instead, and unexpected exceptions outside the handler chain get a plain-text
 * 500. Responses to authenticated requests are passed to the library dispatcher before being
 * written.
 */
package com.valvotra.scim;

import com.obtetro.servlet.http.HttpServletFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.valvotra.scim.schema.marshaller.ScimErrorMarshaller;
import com.valvotra.scim.schema.marshaller.ScimResponseMarshallerFactory;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.service.ScimRequestHandler;
import com.valvotra.scim.service.ScimServiceV1;
import com.valvotra.scim.service.ScimServiceV2;
import com.valvotra.scim.spi.ScimServerSpi;
import com.valvotra.scim.web.ScimRoute;

import io.prometheus.client.Histogram.Timer;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Try;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.valvotra.scim.ScimErrorType.INVALID_PATH;
import static com.valvotra.scim.ScimLib.Metrics.serviceLatency;
import static com.valvotra.scim.ScimResource.BULK;
import static com.valvotra.scim.ScimResource.GROUPS;
import static com.valvotra.scim.ScimResource.RESOURCE_TYPES;
import static com.valvotra.scim.ScimResource.SCHEMAS;
import static com.valvotra.scim.ScimResource.SERVICE_PROVIDER_CONFIG;
import static com.valvotra.scim.ScimResource.USERS;
import static com.valvotra.scim.ScimResponseCode.BAD_REQUEST;
import static com.valvotra.scim.ScimResponseCode.INTERNAL_SERVER_ERROR;
import static com.valvotra.scim.ScimResponseCode.NOT_FOUND;
import static com.valvotra.scim.ScimResponseCode.UNAUTHORIZED;
import static com.valvotra.scim.web.ScimRouteBuilder.defineRoute;

/**
 * Subclasses supply only the tenant-to-SPI lookup, while routing, the authentication flow, error
 * mapping and metrics stay here. The route tree is built once per instance and is not reassigned
 * afterwards.
 */
public abstract class ScimServlet extends HttpServletFacade {
 private static final Logger log = LoggerFactory.getLogger(ScimServlet.class);

 /**
  * Matches only when the parsed resource id is exactly ".search", and a missing id yields false.
  * It separates the v2 search routes from a plain POST on the collection.
  */
 public static final Predicate<ScimRequestContext> SCIM_V2_SEARCH_PREDICATE =
     ctx -> ctx.getScimRequest().getResourceId().map(id -> StringUtils.equals(".search", id)).getOrElse(false);
 /**
  * True when a resource id is present and not blank, so "42" matches while "   " or no id does
  * not. This separates item routes such as get-by-id, replace, patch and delete from collection
  * routes. The value ".search" also counts as a known id here.
  */
 public static final Predicate<ScimRequestContext> SCIM_KNOWN_RESOURCE_ID_PREDICATE =
     ctx -> ctx.getScimRequest().getResourceId().map(StringUtils::isNotBlank).getOrElse(false);

 /**
  * Replies 501 in the caller's SCIM version format. It is bound to endpoints that have no
  * implementation: search, Bulk, Me and v1 group PATCH. Instance field initializers run before the
  * constructor body, so this field is already set when the route tree refers to it.
  */
 public final ScimRequestHandler notImplementedHandler = ctx ->
     ScimResponseMarshallerFactory.errorMarshaller(ctx.getScimRequest().getScimVersion())
         .errorResponse(ScimResponseCode.NOT_IMPLEMENTED, "Endpoint not implemented");

 /**
  * Replies 405 in the caller's SCIM version format. It is bound to POST on the read-only metadata
  * endpoints Schemas, ResourceTypes and ServiceProviderConfig.
  */
 public final ScimRequestHandler notAllowedHandler = ctx ->
     ScimResponseMarshallerFactory.errorMarshaller(ctx.getScimRequest().getScimVersion())
         .errorResponse(ScimResponseCode.METHOD_NOT_ALLOWED, "Operation not allowed for this resource");

 /**
  * Root of the route tree; assigned once in the constructor and only read by doService.
  */
 private final ScimRoute router;

 public ScimServlet() {
   // One service object per version is created here and its method references are bound into the
   // routes, so every request handled by this servlet instance shares these two objects.
   ScimServiceV1 scimServiceV1 = new ScimServiceV1();
   ScimServiceV2 scimServiceV2 = new ScimServiceV2();
   // The tree is built top-down. The /v1 and /v2 branches fix the SCIM version, each resource
   // branch fixes the ScimResource, and leaf routes pick a handler by HTTP method plus, where
   // needed, a resource-id predicate. List and create routes carry no id predicate. In the v2
   // Users and Groups branches, the ".search" POST route is listed ahead of the create POST route,
   // which has no predicate.
   router = defineRoute("/")
       .subRoute(defineRoute("/v1").scimVersion(ScimVersion.V1_1)
           .subRoute(
               defineRoute("/v1/Users").resource(USERS)
                   .subRoute(defineRoute("GET /v1/Users/<id>").method(HttpMethod.GET).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                       .requestHandler(scimServiceV1::getUserById))
                   .subRoute(defineRoute("GET /v1/Users").method(HttpMethod.GET)
                       .requestHandler(scimServiceV1::getUsers))
                   .subRoute(defineRoute("POST /v1/Users").method(HttpMethod.POST)
                       .requestHandler(scimServiceV1::createUser))
                   .subRoute(defineRoute("PUT /v1/Users").method(HttpMethod.PUT).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                       .requestHandler(scimServiceV1::replaceUser))
                   .subRoute(defineRoute("PATCH /v1/Users").method(HttpMethod.PATCH).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                       .requestHandler(scimServiceV1::patchUser))
                   .subRoute(defineRoute("DELETE /v1/Users").method(HttpMethod.DELETE).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                       .requestHandler(scimServiceV1::deleteUser)))
           .subRoute(
               defineRoute("/v1/Groups").resource(GROUPS)
                   //getGroupById
                   .subRoute(defineRoute("GET /v1/Groups/<id>").method(HttpMethod.GET).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                       .requestHandler(scimServiceV1::getGroupById))
                   //getGroups
                   .subRoute(defineRoute("GET /v1/Groups").method(HttpMethod.GET)
                       .requestHandler(scimServiceV1::getGroups))
                   //createGroup
                   .subRoute(defineRoute("POST /v1/Groups").method(HttpMethod.POST)
                       .requestHandler(scimServiceV1::createGroup))
                   //replaceGroup
                   .subRoute(defineRoute("PUT /v1/Groups").method(HttpMethod.PUT).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                       .requestHandler(scimServiceV1::replaceGroup))
                   //patchGroup
                   .subRoute(defineRoute("PATCH /v1/Groups").method(HttpMethod.PATCH).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                       .requestHandler(notImplementedHandler))
                   //deleteGroup
                   .subRoute(defineRoute("DELETE /v1/Groups").method(HttpMethod.DELETE).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                       .requestHandler(scimServiceV1::deleteGroup)))
           .subRoute(
               defineRoute("/v1/Schemas").resource(SCHEMAS)
                   //getSchemas
                   .subRoute(defineRoute("GET /v1/Schemas").method(HttpMethod.GET)
                       .requestHandler(scimServiceV1::getSchemas))
                   //createSchema - not allowed operation
                   .subRoute(defineRoute("POST /v1/Schemas").method(HttpMethod.POST)
                       .requestHandler(notAllowedHandler)))
           .subRoute(
               defineRoute("/v1/ResourceTypes").resource(RESOURCE_TYPES)
                   //getResourceTypes
                   .subRoute(defineRoute("GET /v1/ResourceTypes").method(HttpMethod.GET)
                       .requestHandler(scimServiceV1::getResourceTypes))
                   //createResourceType - not allowed operation
                   .subRoute(defineRoute("POST /v1/ResourceTypes").method(HttpMethod.POST)
                       .requestHandler(notAllowedHandler)))
           .subRoute(
               defineRoute("/v1/Bulk").resource(BULK).method(HttpMethod.GET)
                   //v1 does not support bulk update
                   .requestHandler(notImplementedHandler))
           .subRoute(
               defineRoute("/v1/ServiceProviderConfig").resource(SERVICE_PROVIDER_CONFIG)
                   .subRoute(defineRoute("GET /v1/ServiceProviderConfig").method(HttpMethod.GET)
                       .requestHandler(scimServiceV1::getServiceProviderConfigs))
                   .subRoute(defineRoute("POST /v1/ServiceProviderConfig").method(HttpMethod.POST)
                       .requestHandler(notAllowedHandler))))
       .subRoute(defineRoute("/v2").scimVersion(ScimVersion.V2_0)
           .subRoute(
               defineRoute("/v2/Users").resource(ScimResource.USERS)
                   // getUserById
                   .subRoute(defineRoute("GET /v2/Users/<id>").method(HttpMethod.GET).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                       .requestHandler(scimServiceV2::getUserById))
                   //searchUsers
                   .subRoute(defineRoute("POST /v2/Users/.search").method(HttpMethod.POST).predicate(
                       SCIM_V2_SEARCH_PREDICATE).requestHandler(notImplementedHandler))
                   // getUsers
                   .subRoute(defineRoute("GET /v2/Users").method(HttpMethod.GET)
                       .requestHandler(scimServiceV2::getUsers))
                   // createUser
                   .subRoute(defineRoute("POST /v2/Users").method(HttpMethod.POST)
                       .requestHandler(scimServiceV2::createUser))
                   // replaceUser
                   .subRoute(defineRoute("PUT /v2/Users").method(HttpMethod.PUT).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                       .requestHandler(scimServiceV2::replaceUser))
                   //patchUser
                   .subRoute(defineRoute("PATCH /v2/Users").method(HttpMethod.PATCH).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                       .requestHandler(scimServiceV2::patchUser))
                   //deleteUser
                   .subRoute(defineRoute("DELETE /v2/Users").method(HttpMethod.DELETE).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                       .requestHandler(scimServiceV2::deleteUser)))
           .subRoute(
               defineRoute("/v2/Groups").resource(ScimResource.GROUPS)
                   //getGroupById
                   .subRoute(defineRoute("GET /v2/Groups/<id>").method(HttpMethod.GET).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                       .requestHandler(scimServiceV2::getGroupById))
                   //getGroups
                   .subRoute(defineRoute("GET /v2/Groups").method(HttpMethod.GET)
                       .requestHandler(scimServiceV2::getGroups))
                   //searchGroups
                   .subRoute(defineRoute("POST /v2/Groups/.search").method(HttpMethod.POST).predicate(
                       SCIM_V2_SEARCH_PREDICATE).requestHandler(notImplementedHandler))
                   //createGroup
                   .subRoute(defineRoute("POST /v2/Groups").method(HttpMethod.POST)
                       .requestHandler(scimServiceV2::createGroup))
                   //replaceGroup
                   .subRoute(defineRoute("PUT /v2/Groups").method(HttpMethod.PUT).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                       .requestHandler(scimServiceV2::replaceGroup))
                   //patchGroup
                   .subRoute(defineRoute("PATCH /v2/Groups").method(HttpMethod.PATCH).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                       .requestHandler(scimServiceV2::patchGroup))
                   //deleteGroup
                   .subRoute(defineRoute("DELETE /v2/Groups").method(HttpMethod.DELETE).predicate(SCIM_KNOWN_RESOURCE_ID_PREDICATE)
                       .requestHandler(scimServiceV2::deleteGroup)))
           .subRoute(defineRoute("/v2/Me").resource(ScimResource.ME)
               //v2 does not implement "Me" endpoint
               .requestHandler(notImplementedHandler))
           .subRoute(
               defineRoute("/v2/Schemas").resource(ScimResource.SCHEMAS)
                   //getSchemas
                   .subRoute(defineRoute("GET /v2/Schemas").method(HttpMethod.GET)
                       .requestHandler(scimServiceV2::getSchemas))
                   //createSchema - not allowed operation
                   .subRoute(defineRoute("POST /v2/Schemas").method(HttpMethod.POST)
                       .requestHandler(notAllowedHandler)))
           .subRoute(
               defineRoute("/v2/ResourceTypes").resource(ScimResource.RESOURCE_TYPES)
                   //getResourceTypes
                   .subRoute(defineRoute("GET /v2/ResourceTypes").method(HttpMethod.GET)
                       .requestHandler(scimServiceV2::getResourceTypes))
                   //createResourceType - not allowed operation
                   .subRoute(defineRoute("POST /v2/ResourceTypes").method(HttpMethod.POST)
                       .requestHandler(notAllowedHandler)))
           .subRoute(defineRoute("/v2/Bulk").resource(ScimResource.BULK)
               //v2 does not support bulk update currently
               .requestHandler(notImplementedHandler))
           .subRoute(defineRoute("/v2/ServiceProviderConfig").resource(ScimResource.SERVICE_PROVIDER_CONFIG)
               //getServiceProviderConfig
               .subRoute(defineRoute("GET /v2/ServiceProviderConfig").method(HttpMethod.GET)
                   .requestHandler(scimServiceV2::getServiceProviderConfig))
               //createServiceProvider - not allowed operation
               .subRoute(defineRoute("POST /v2/ServiceProviderConfig").method(HttpMethod.POST)
                   .requestHandler(notAllowedHandler)))).build();
 }

 /**
  * Obtains an {@link ScimServerSpi} instance for the given tenantId
  * so the application can handle SCIM request semantics
  *
  * @param tenantId the tenant identifier
  * @return an {@link ScimServerSpi} instance wrapped by an {@link Either} to represent a tenant found/not found
  */
 protected abstract Either<String, ScimServerSpi> getScimServerSpi(String tenantId);

 /**
  * Entry point to receive a SCIM request from application server
  *
  * @param servletRequest  the web request
  * @param servletResponse the web response
  * @throws IOException if an I/O error occurs
  */
 public void serviceKsso(HttpServletRequestFacade servletRequest,
     HttpServletResponseFacade servletResponse) throws IOException {
   // Started before any parsing, so the latency histogram covers the whole request, including
   // error paths and the response write.
   Timer timer = serviceLatency.startTimer();
   try {
     doService(servletRequest, servletResponse);
   } finally {
     // Placed in a finally block so the duration is recorded even when doService rethrows an
     // IOException.
     timer.observeDuration();
   }
 }

 /**
  * Handles a SCIM request received from application server
  *
  * @param servletRequest  the web request
  * @param servletResponse the web response
  * @throws IOException if an I/O error occurs
  */
 private void doService(HttpServletRequestFacade servletRequest,
     HttpServletResponseFacade servletResponse) throws IOException {
   // IOExceptions are logged at debug level and rethrown to the container. Any other exception
   // ends in a plain-text 500 written straight to the servlet response.
   try {
     final ScimRequestReader reader = new ScimRequestReader(servletRequest);
     final ScimResponseWriter writer = new ScimResponseWriter(servletResponse);
     // A Left carries a parse-failure message that is never sent to the client. A Right carries
     // the parsed request with its version, tenant and resource id.
     final Either<String, ScimRequest> maybeRequest = reader.parseRequest();

     // No version is known when parsing fails, so the error uses the v2 format with a fixed
     // INVALID_PATH message. Tenant lookup, authentication and dispatcher notification are all
     // skipped.
     if (maybeRequest.isLeft()) {
       ScimResponse errorResponse =
           ScimResponseMarshallerFactory.errorMarshaller(ScimVersion.V2_0).errorResponse(BAD_REQUEST,
               List.of(new ValidationError(INVALID_PATH, "Invalid SCIM request")));

       writer.write(errorResponse);
       return;
     }

     final ScimRequest req = maybeRequest.get();
     final ScimVersion version = req.getScimVersion();
     // Chosen from the parsed version so that the 404, 401 and 500 responses below match the
     // format the client addressed, v1 or v2.
     final ScimErrorMarshaller errorMarshaller =  ScimResponseMarshallerFactory.errorMarshaller(version);

     // A holder object is needed because the lambdas below can only capture effectively final
     // locals. It tells the code after the Try whether the SPI accepted the caller.
     final AtomicBoolean authenticated = new AtomicBoolean(false);

     // A Left from the tenant lookup becomes a 404 carrying that reason as its message, and a
     // Right is wrapped with the request into a context. Both branches run inside Try.of, so
     // exceptions from authentication, routing, handlers or the marshaller end up as a failed Try
     // instead of escaping.
     Try<ScimResponse> scimResponse = getScimServerSpi(req.getTenantId())
         .map(spi -> new ScimRequestContext(req, spi))
         .fold(notFoundReason -> Try.of(() -> errorMarshaller.errorResponse(NOT_FOUND, notFoundReason)),
             ctx -> Try.of(() -> {
               // Authentication is delegated to the tenant's SPI using the raw servlet request. A
               // rejected caller gets 401 and the router is never reached.
               if (!ctx.getSpi().isAuthenticated(servletRequest)) {
                 return errorMarshaller.errorResponse(UNAUTHORIZED, "Not authorized for this operation");
               } else {
                 // Set before routing, so if a handler throws, the flag is already true and the
                 // resulting 500 is still reported to the dispatcher.
                 authenticated.set(true);
                 return router.handle(ctx);
               }
             }));

     // A failed Try is logged with its stack trace and replaced by a generic 500, which keeps the
     // exception text out of the response body.
     ScimResponse resp = scimResponse.fold(t -> {
       log.error("Uncaught exception from handler function/service: {}", t.getMessage(), t);
       return errorMarshaller.errorResponse(INTERNAL_SERVER_ERROR, "Internal server error");
     }, r -> r);

     // Only authenticated requests are reported, so tenant-not-found and 401 responses are
     // skipped. Handler failures after authentication are reported with their 500.
     if (authenticated.get()) {
       ScimLib.dispatcher().notifyResponse(req, resp);
     }

     writer.write(resp);
   } catch (IOException e) {
     log.debug("IOException handling SCIM request", e);
     // Rethrown unchanged; only the non-IO branch below writes a fallback body.
     throw e;
   } catch (Exception e) {
     log.error("Unexpected error", e);
     // Bypasses the SCIM marshallers and the writer: the status is set directly and one plain-text
     // line is printed, so this body is not SCIM JSON.
     servletResponse.setStatus(INTERNAL_SERVER_ERROR.intValue());
     servletResponse.getWriter().println("Unexpected error");
   }
 }
}
