/*
 * Wraps a request's header map and reads single values from it. Each getter asks for one header by
 * lower-case name and returns its first value, or none when the header is missing or has no
 * values.
 */
package com.valvotra.scim;

import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.control.Option;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class ScimHeaders {
    private final Map<String, List<String>> headerMap;

    public ScimHeaders(Map<String, List<String>> headerMap) {
        this.headerMap = headerMap;
    }

    public Option<String> getXForwardedPort() {
        return peekHead("x-forwarded-port");
    }

    public Option<String> getXHttpMethodOverride() {
        return peekHead("x-http-method-override");
    }

    public Option<String> getXForwardedProto() {
        return peekHead("x-forwarded-proto");
    }

    public Option<String> getXForwardedHost() {
        return peekHead("x-forwarded-host");
    }

    public Option<String> getIfMatch() {
        return peekHead("if-match");
    }

    public Option<String> getIfNoneMatch() {
        return peekHead("if-none-match");
    }

    private Option<String> peekHead(String headerName) {
        // The lookup key is lower-cased, so the map must hold lower-case names to match.
        // peekOption yields none for an empty value list, and flatMap collapses the nested Option.
        return headerMap.get(StringUtils.lowerCase(headerName))
                .map(List::peekOption)
                .flatMap(Function.identity());
    }

    @Override
    public String toString() {
        return "ScimHeaders{" + headerMap + "}";
    }
}
