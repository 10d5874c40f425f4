/*
 * Represents one node in a tree of request routes, holding a matcher predicate, child routes and a
 * handler. handle walks down from this route through first-matching children, then runs the
 * reached route's handler inside a Prometheus latency timer labelled by HTTP method, resource type
 * and SCIM version. The matcher of the route handle is called on is not tested itself; only its
 * descendants are.
 */
package com.valvotra.scim.web;

import com.valvotra.scim.ScimLib;
import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimResponse;
import com.valvotra.scim.service.ScimRequestHandler;

import io.prometheus.client.Histogram;
import io.vavr.collection.List;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScimRoute {

  private static final Logger log = LoggerFactory.getLogger(ScimRoute.class);

  /**
   * Always-true predicate, used as the starting matcher for builders and as the identity when
   * predicates are combined with and.
   */
  public static final Predicate<ScimRequestContext> TRUE = r -> true;

  private final String description;
  private final Predicate<ScimRequestContext> matcher;
  private final List<ScimRoute> subRoutes;
  private final ScimRequestHandler handler;

  public ScimRoute(String description, Predicate<ScimRequestContext> matcher, List<ScimRoute> subRoutes, ScimRequestHandler handler) {
    this.description = description;
    this.matcher = matcher;
    this.subRoutes = subRoutes;
    this.handler = handler;
  }

  public boolean matches(ScimRequestContext scimRequestContext) {
    return matcher.test(scimRequestContext);
  }

  /**
   * Descends into the first matching sub route, recursively; returns this route if no sub route
   * matches.
   */
  private ScimRoute findRoute(ScimRequestContext ctx) {
    String uri = ctx.getScimRequest().getRequestURI();
    // subRoutes is searched in list order and the first match wins, even if a later sibling would
    // lead deeper; with no matching child the current route is returned, so a parent's handler is
    // the fallback.
    return subRoutes.find(r -> r.matches(ctx))
            .peek(match -> log.trace("{} found sub route: {}, matching request: {}", this, match, uri))
            .onEmpty(() -> log.trace("{} has NO sub routes matching request: {}", this, uri))
            .map(r -> r.findRoute(ctx))
            .getOrElse(this);
  }

  public ScimResponse handle(ScimRequestContext ctx) throws RuntimeException {
    ScimRequest req = ctx.getScimRequest();

    if ( log.isTraceEnabled() ) {
      log.trace("ScimRoute.handle(), request: {}", req);
    } else {
      log.debug("ScimRoute.handle(), request: <Enable trace log level to see request>");
    }

    ScimRoute route = findRoute(ctx);
    log.debug("{} is match for request: {} {}", route, req.getMethod(), req.getRequestURI());
    Histogram.Child timer = ScimLib.Metrics.routeLatency.labels(req.getMethod().toString(),
            req.getResource().typeString(),
            req.getScimVersion().pathValue());
    // Route lookup and label computation happen before timing starts, so only the handler's run is
    // measured.
    return timer.time(() -> route.handler.handle(ctx));
  }

  @Override
  public String toString() {
    return "ScimRoute{" +
            "'" + description + '\'' +
            '}';
  }
}
