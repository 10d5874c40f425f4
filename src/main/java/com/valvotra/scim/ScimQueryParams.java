/*
 * Reads SCIM list query parameters from a request parameter map. It returns the first value of
 * each single-valued parameter as an Option, and whole value lists for the attribute parameters.
 */
package com.valvotra.scim;

import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.control.Option;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class ScimQueryParams {
    private final Map<String, List<String>> parameterMap;

    public ScimQueryParams(Map<String, List<String>> parameterMap) {
        this.parameterMap = parameterMap;
    }

    /**
     * Values below 1 are raised to 1, so startIndex=0 or -5 gives 1. A non-numeric value makes
     * Integer.valueOf throw.
     */
    public Option<Integer> startIndex() {
        return peekHead("startIndex")
                .map(Integer::valueOf)
                .map(i -> Math.max(1, i));
    }

    /**
     * Negative counts become 0, so count=-3 gives 0, while 0 itself is kept.
     */
    public Option<Integer> count() {
        return peekHead("count")
                .map(Integer::valueOf)
                .map(i -> Math.max(0, i));
    }

    public Option<String> filter() {
        return peekHead("filter");
    }

    public Option<String> sortBy() {
        return peekHead("sortBy");
    }

    public Option<String> sortOrder() {
        return peekHead("sortOrder");
    }

    public List<String> attributes() {
        return parameterMap.get("attributes").getOrElse(List.empty());
    }

    public List<String> excludedAttributes() {
        return parameterMap.get(StringUtils.lowerCase("excludedAttributes")).getOrElse(List.empty());
    }

    private Option<String> peekHead(String paramName) {
        // Keys are lower-cased before lookup, so 'startIndex' is looked up as 'startindex' and the
        // map must use lower-case names.
        return parameterMap.get(StringUtils.lowerCase(paramName)).map(List::peekOption)
                .flatMap(Function.identity());
    }

    @Override
    public String toString() {
        return "ScimQueryParams{" + parameterMap + "}";
    }
}
