/*
 * Turns a servlet request's headers and parameters into immutable vavr maps keyed by lower-cased
 * name, each holding every value for that name.
 */
package com.valvotra.scim.util;

import com.obtetro.servlet.http.HttpServletRequestFacade;

import io.vavr.Tuple;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Map;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for reading headers and parameters of a servlet request into vavr maps with lower-cased keys.
 */
public class ServletUtil {

  public static Map<String, List<String>> getHeaderMap(HttpServletRequestFacade req) {
    // Header names differing only in case map to one key, and toMap keeps only one entry for it.
    return List.ofAll(Collections.list(req.getHeaderNames()))
            .toMap(name -> Tuple.of(StringUtils.lowerCase(name), List.ofAll(Collections.list(req.getHeaders(name)))));
  }

  public static Map<String, List<String>> getParameterMap(HttpServletRequestFacade req) {
    // Each parameter's String array becomes the value list.
    return HashMap.ofAll(req.getParameterMap())
            .map((k,v) -> Tuple.of(StringUtils.lowerCase(k), List.of(v)));

  }
}
