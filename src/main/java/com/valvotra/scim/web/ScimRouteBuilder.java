/*
 * Builds ScimRoute trees through an immutable fluent API: each method returns a new builder with
 * one more predicate, an added sub route or a new handler, so a partly configured builder can be
 * reused as a shared prefix. build combines all collected predicates with and into a single
 * matcher. Sub routes are turned into finished ScimRoute objects when they are added. A route
 * given no explicit handler answers with a SCIM BAD_REQUEST error naming the request URI as an
 * invalid endpoint.
 */
package com.valvotra.scim.web;

import com.valvotra.scim.HttpMethod;
import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimResource;
import com.valvotra.scim.ScimResponseCode;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.schema.marshaller.ScimErrorMarshaller;
import com.valvotra.scim.schema.marshaller.ScimErrorMarshallerV1;
import com.valvotra.scim.schema.marshaller.ScimErrorMarshallerV2;
import com.valvotra.scim.service.ScimRequestHandler;

import io.vavr.collection.List;

import java.util.Objects;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public class ScimRouteBuilder {

  /**
   * Fallback handler: chooses the error marshaller for the request's SCIM version and reports the
   * URI with a 400 response.
   */
  private static final ScimRequestHandler defaultHandler = ctx -> {
    ScimRequest request = ctx.getScimRequest();
    ScimVersion v = request.getScimVersion();
    ScimErrorMarshaller errorMarshaller = v.fold(ScimErrorMarshallerV1::new,
            ScimErrorMarshallerV2::new);

    return errorMarshaller.errorResponse(ScimResponseCode.BAD_REQUEST,
            "No route for request/invalid endpoint URL: " + request.getRequestURI());
  };

  private final List<Predicate<ScimRequestContext>> predicateList;
  private final ScimRequestHandler handler;
  private final List<ScimRoute> subRoutes;
  private final String description;


  private ScimRouteBuilder(String description,
      List<Predicate<ScimRequestContext>> predicateList,
      List<ScimRoute> subRoutes,
      ScimRequestHandler handler) {
    this.description = description;
    // Null lists or a null handler fail here at construction rather than later during routing;
    // description is not checked.
    this.predicateList = Objects.requireNonNull(predicateList);
    this.subRoutes = Objects.requireNonNull(subRoutes);
    this.handler = Objects.requireNonNull(handler);
  }

  /**
   * Define a new route.
   * <p>
   * May be nested with other routes.
   *
   * @param description a short description of the route, used in logs.
   * @return a scim route builder that can be used to complete the definition
   */
  public static ScimRouteBuilder defineRoute(String description) {
    // Starts with TRUE as the only predicate, no sub routes and the default error handler, so a
    // route with nothing added matches every request.
    return new ScimRouteBuilder(description, List.of(ScimRoute.TRUE), List.empty(), defaultHandler);
  }

  public ScimRouteBuilder method(HttpMethod method) {
    return new ScimRouteBuilder(description,
            predicateList.append(r -> r.getScimRequest().getMethod() == method),
            subRoutes,
            handler);
  }

  public ScimRouteBuilder scimVersion(ScimVersion version) {
    return new ScimRouteBuilder(description,
            predicateList.append(r -> r.getScimRequest().getScimVersion() == version),
            subRoutes,
            handler);
  }

  public ScimRouteBuilder resource(ScimResource resource) {
    return new ScimRouteBuilder(description,
            predicateList.append(r -> r.getScimRequest().getResource() == resource),
            subRoutes,
            handler);
  }

  public ScimRouteBuilder predicate(Predicate<ScimRequestContext> pred) {
    return new ScimRouteBuilder(description,
            predicateList.append(pred),
            subRoutes,
            handler);
  }

  public ScimRouteBuilder requestHandler(ScimRequestHandler handler) {
    return new ScimRouteBuilder(description, predicateList, subRoutes, handler);
  }

  public ScimRouteBuilder subRoute(ScimRouteBuilder sub) {
    // Calls sub.build() now, so the parent stores a finished ScimRoute; sub routes are tried in
    // the order they were added.
    return new ScimRouteBuilder(description, predicateList, subRoutes.append(sub.build()), handler);
  }

  public ScimRoute build() {
    // Predicate::and short-circuits left to right, so predicates are tested in the order appended,
    // e.g. method(m).resource(r) checks the method first and skips the resource test on a
    // mismatch; since the list starts with TRUE, TRUE is folded in twice, which changes nothing.
    Predicate<ScimRequestContext> matcher = predicateList.foldLeft(ScimRoute.TRUE, Predicate::and);
    return new ScimRoute(description, matcher, subRoutes, handler);
  }

  public ScimRouteBuilder resourceId(String resourceId) {
    // A request without a resource id never matches; StringUtils.equals is null-safe for the
    // comparison.
    Predicate<ScimRequestContext> pred = r -> r.getScimRequest()
            .getResourceId()
            .map(rid -> StringUtils.equals(resourceId, rid))
            .getOrElse(false);

    return new ScimRouteBuilder(description,
            predicateList.append(pred),
            subRoutes,
            handler);
  }

  @Override
  public String toString() {
    return "ScimRouteBuilder{" +
            "predicateList=" + predicateList +
            ", handler=" + handler +
            ", subRoutes=" + subRoutes +
            ", description='" + description + '\'' +
            '}';
  }
}
