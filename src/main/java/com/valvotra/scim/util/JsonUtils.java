/*
 * Adapts JSONArray values to vavr Streams through a non-splitting Spliterator that reads elements
 * by index, and offers helpers for ISO instant parsing and for copying a JSONObject's top-level
 * keys, optionally masking its password. Callers choose an element reader, object or string, which
 * the spliterator applies at each index in order.
 */
package com.valvotra.scim.util;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import io.vavr.Function2;
import io.vavr.collection.Iterator;
import io.vavr.collection.Stream;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;

/**
 * Helpers for turning JSON arrays into vavr Streams and for copying JSON objects.
 */
public class JsonUtils {

  /**
   * Element readers for stream, taking the index first and the array second, matching how
   * tryAdvance calls them.
   */
  private static final Function2<Integer, JSONArray, JSONObject> jsonObjectExtractor =
          (index, jsonArray) -> jsonArray.getJSONObject(index);
  private static final Function2<Integer, JSONArray, String> stringExtractor =
          (index, jsonArray) -> jsonArray.getString(index);

  /**
   * Convert a JSON array to a stream of JSONObject; anything else gives an empty stream.
   *
   * @param jsonArray the JSONArray in question; Object type accepted for easier integration
   */
  public static Stream<JSONObject> jsonObjectStream(Object jsonArray) {
    // A null or non-array argument fails the instanceof test and yields an empty stream instead of
    // an error.
    if (jsonArray instanceof JSONArray) {
      return stream((JSONArray) jsonArray, jsonObjectExtractor);
    }
    return Stream.empty();
  }

  public static Stream<String> stringStream(JSONArray jsonArray) {
    return stream(jsonArray, stringExtractor);
  }

  public static <T> Stream<T> stream(JSONArray jsonArray, Function2<Integer, JSONArray, T> elementExtractor) {
    // Passing false makes the java.util.stream sequential, which fits a spliterator that never
    // splits.
    return Stream.ofAll(StreamSupport.stream(new JSONArraySpliterator<>(jsonArray, elementExtractor), false));
  }

  public static Instant dateTimeToInstant(String dateString) {
    // Parsing uses ISO_INSTANT, so the string must be an instant in that format; unparseable input
    // throws DateTimeParseException.
    return Instant.from(DateTimeFormatter.ISO_INSTANT.parse(dateString));
  }

  public static JSONObject copy(JSONObject json) {
    // Collects the key names so the JSONObject(JSONObject, String[]) constructor copies exactly
    // those top-level entries.
    String[] names = Iterator.ofAll(json.keys()).toJavaArray(String[]::new);
    return new JSONObject(json, names);
  }

  public static JSONObject sanitizedCopy(JSONObject json) {
    JSONObject copy = copy(json);
    // opt returns null when the key is absent, so only objects that already have a password get
    // the masked value; the caller's object is left unchanged.
    Object password = copy.opt("password");
    if (password != null) {
      copy.put("password", "****");
    }
    return copy;
  }

  private static class JSONArraySpliterator<T> implements Spliterator<T> {
    protected final JSONArray jsonArray;
    private final Function2<Integer, JSONArray, T> elementExtractor;
    /**
     * Next index to read; advances by one per element and is never reset, so each spliterator is
     * single-use.
     */
    int index;

    public JSONArraySpliterator(JSONArray jsonArray, Function2<Integer, JSONArray, T> elementExtractor) {
      this.jsonArray = jsonArray;
      this.elementExtractor = elementExtractor;
      this.index = 0;
    }

    @Override
    public boolean tryAdvance(Consumer<? super T> action) {
      // The bound is re-read from the array's length on each call.
      if (index < this.estimateSize()) {
        action.accept(elementExtractor.apply(index++, jsonArray));
        return true;
      }
      return false;
    }

    @Override
    public Spliterator<T> trySplit() {
      // Returning null means no splitting, keeping traversal sequential in index order.
      return null;
    }

    @Override
    public long estimateSize() {
      return jsonArray.length();
    }

    @Override
    public int characteristics() {
      return Spliterator.SIZED;
    }
  }
}
