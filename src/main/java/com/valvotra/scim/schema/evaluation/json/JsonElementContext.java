/*
 * Resolves a path of keys through nested JSON containers into the mutation contexts at its end,
 * and wraps raw JSON values in the context class that matches their runtime type. Each step asks
 * the current container's getElementByKey for the head key and recurses on every result with the
 * tail, so a key that yields several elements fans out and their results are concatenated.
 * Subclasses supply replaceDescendant and removeDescendant, which the value contexts call on their
 * parent to change the underlying JSON.
 */
package com.valvotra.scim.schema.evaluation.json;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.util.JsonUtils;

import io.vavr.collection.CharSeq;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import java.time.Instant;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public abstract class JsonElementContext implements MutationContainerContext {

    private static final String SELF = "$";

    private static final List<CharSeq> CORE_SCHEMA = List.of(
        "urn:scim:schemas:core:1.0",
        "urn:ietf:params:scim:schemas:core:2.0:User",
        "urn:ietf:params:scim:schemas:core:2.0:Group"
    ).map(CharSeq::of);

    @Override
    public <T extends MutationContext> List<T> resolve(Seq<String> path) {
        return resolve(this, path);
    }

    @SuppressWarnings("unchecked")
    <T extends MutationContext> List<T> resolve(MutationContainerContext ctx, Seq<String> path) {
        // The cast is unchecked because of erasure, so a caller that asks for the wrong T gets a
        // ClassCastException only when it reads an element.
        Function<MutationContext, T> TYPECAST = t -> (T) t;
        if (path.isEmpty()) {
            return List.of(ctx).map(TYPECAST);
        }
        // "$" (no path given) stands for the context itself.
        if (SELF.equals(path.head())) {
            return resolve(ctx, path.tail());
        }
        // A missing key gives an empty list, and the whole resolve then returns empty instead of
        // failing.
        List<T> next = ctx.getElementByKey(path.head()).map(TYPECAST);
        if (path.tail().isEmpty()) {
            return next;
        }
        // Each element reached before the last key must be a container, or the cast throws; for
        // example, path [name, givenName] resolves "name" here and then resolves [givenName]
        // inside it.
        return next
                .map(n -> (MutationContainerContext) n)
                .map(nextContainer -> resolve(nextContainer, path.tail()))
                .flatMap(Function.identity())
                .map(TYPECAST);
    }

    /**
     * A JSONArray needs a key, since Option.get on none throws, and any other value type such as
     * Long or Double throws a RuntimeException.
     */
    MutationContext toMutationContext(Option<String> maybeKey, Object value) {
        if (value instanceof JSONObject) {
            return new JsonContainerContext(maybeKey, Option.of(this), (JSONObject) value);
        } else if (value instanceof JSONArray) {
            return new JsonArrayContext(maybeKey.get(), this, (JSONArray) value);
        } else if (value instanceof Boolean) {
            return new JsonBooleanContext(this, maybeKey, (Boolean) value);
        } else if (value instanceof Integer) {
            return new JsonIntegerContext(this, maybeKey, (Integer) value);
        } else if (value instanceof String) {
            String stringValue = (String) value;
            String key = maybeKey.getOrElse("");
            // Strings under "created" or "lastModified" are parsed into Instants; every other
            // string becomes a case-insensitive string context.
            if (StringUtils.equals(key, "created") || StringUtils.equals(key, "lastModified")) {
                Instant instant = JsonUtils.dateTimeToInstant(stringValue);
                return new JsonDateTimeContext(this, maybeKey, instant);
            }
            return new JsonStringContext(this, maybeKey, false, stringValue);
        } else {
            throw new RuntimeException("Unrecognized key '" + maybeKey + "' with value of type " + value.getClass());
        }
    }

    /**
     * The key and old value let the parent find the child it must change.
     */
    abstract Validation<ValidationError, Void> replaceDescendant(Option<String> key, Object oldValue, Object newValue);

    abstract Validation<ValidationError, Void> removeDescendant(Option<String> key, Object oldValue);

    /**
     * A nested array is flattened one level, so adding [b, c] to [a] gives [a, b, c], while any
     * other value, including a JSONObject, is appended as one element.
     */
    static void addValueToJsonArray(JSONArray jsonArray, Object value) {
        if (value instanceof JSONArray) {
            JsonUtils.stream((JSONArray) value, (idx, arr) -> arr.get(idx)).forEach(jsonArray::put);
        } else {
            jsonArray.put(value);
        }
    }

}
