/*
 * Wraps a JSON object, either the root resource or a nested object reached through a key, so that
 * SCIM filters and patch operations can navigate and change it. Child values are wrapped on demand
 * through toMutationContext with this context's key, so that writes on a child reach this object
 * through replaceDescendant or removeDescendant. The root has neither key nor parent: removing it
 * does nothing, and replacing it copies fields into it instead of swapping the object.
 */
package com.valvotra.scim.schema.evaluation.json;

import static com.valvotra.scim.schema.ScimConstants.ID;
import static com.valvotra.scim.schema.ScimConstants.SCHEMAS;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.patch.AttributeFilterEvaluationVisitor;
import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.Iterator;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import java.util.Objects;

import org.antlr.v4.runtime.tree.ParseTree;

public class JsonContainerContext extends JsonElementContext {

    /**
     * Empty for the root, which the one-argument constructor creates.
     */
    private final Option<String> maybeKey;
    private final Option<JsonElementContext> parent;
    protected final JSONObject jsonObject;

    public JsonContainerContext(JSONObject jsonObject) {
        this(Option.none(), Option.none(), jsonObject);
    }

    public JsonContainerContext(Option<String> maybeKey, Option<JsonElementContext> parent, JSONObject jsonObject) {
        this.maybeKey = Objects.requireNonNull(maybeKey);
        this.parent = Objects.requireNonNull(parent);
        this.jsonObject = Objects.requireNonNull(jsonObject);
    }

    @Override
    public Object getValue() {
        return jsonObject;
    }

    @Override
    public List<MutationContext> getElementByKey(String key) {
        // A missing key gives an empty list rather than an error, and a present key gives exactly
        // one element, so callers can treat objects and arrays the same way.
        return Option.of(jsonObject.opt(key))
            .map(value -> toMutationContext(Option.of(key), value))
            .toList();
    }

    @Override
    public List<MutationContext> getByValueSelectionFilter(ParseTree filter) {
        // Iterating the object yields its keys. Only child values that wrap to containers and
        // match the filter are kept, and primitive fields are dropped.
        return List.ofAll(Iterator.ofAll(jsonObject.iterator()))
            .map(key -> toMutationContext(Option.of(key), jsonObject.get(key)))
            .filter(mc -> mc instanceof MutationContainerContext)
            .filter(mc -> new AttributeFilterEvaluationVisitor(mc).visit(filter));

    }

    @Override
    public boolean evaluate(String operator, String criteria) {
        throw new RuntimeException("evaluate called on container context");
    }

    @Override
    public Validation<ValidationError, Void> insertValue(Seq<String> path, Object value) {
        String thisKey = path.head();
        Seq<String> tail = path.tail();

        if (tail.isEmpty()) {
            // At the last path segment, the value is stored under the key and overwrites any
            // previous value.
            jsonObject.put(thisKey, value);
            return Validation.valid(null);
        }
        Object opt = jsonObject.opt(thisKey);
        if (opt == null) {
            // A missing intermediate segment is created as an empty object, so the path
            // name.givenName on an object without name produces {"name":{"givenName":value}}.
            JSONObject container = new JSONObject();
            jsonObject.put(thisKey, container);
            var next = (JsonContainerContext) toMutationContext(Option.of(thisKey), container);
            return next.insertValue(tail, value);
        } else {
            // An existing value that wraps to a container continues the insert with the tail; any
            // other value, such as a string, gives INVALID_PATH.
            MutationContext mc = toMutationContext(Option.of(thisKey), opt);
            if (mc instanceof MutationContainerContext) {
                return  ((MutationContainerContext) mc).insertValue(tail, value);
            } else {
                return Validation.invalid(
                    new ValidationError(
                        ScimErrorType.INVALID_PATH,
                        "%s along path %s is a primitive value, further insertion not possible".formatted(thisKey, path.mkString("."))
                    )
                );
            }
        }
    }


    /**
    *   Merges the fields of the given object into this object.
    *   Fields that already hold an array receive the new value via addValueToJsonArray,
    *   all other fields are overwritten.
    */
    @Override
    public Validation<ValidationError, Void> addValue(Object value) {
        if (!(value instanceof JSONObject newJsonObject)) {
            return Validation.invalid(
                new ValidationError(
                    ScimErrorType.INVALID_VALUE,
                    "'%s': value must be JSONObject. Found: %s".formatted(maybeKey, value.getClass().getSimpleName())
                )
            );
        }
        // Example: existing {"title":"a","emails":[x]} plus {"title":"b","emails":y} leaves title
        // set to b and hands y to addValueToJsonArray for the emails array. Keys that are absent
        // from the new object stay as they are.
        var keys = newJsonObject.keys();
        while (keys.hasNext()) {
            var key = keys.next();
            Object existingValue = jsonObject.opt(key);
            Object newValue = newJsonObject.get(key);
            if (existingValue instanceof JSONArray) {
                addValueToJsonArray((JSONArray) existingValue, newValue);
            } else {
                jsonObject.put(key, newValue);
            }
        }
        return Validation.valid(null);
    }

    @Override
    public Validation<ValidationError, Void> replace(Object newValue) {
        if (!(newValue instanceof JSONObject)) {
            return Validation.invalid(
                new ValidationError(
                    ScimErrorType.INVALID_VALUE,
                    "'%s': value must be JSONObject. Found: %s".formatted(maybeKey, newValue.getClass().getSimpleName())
                )
            );
        }

        // On top of the tree, copy every field except schemas and id onto this object.
        // Otherwise, replace this object within its parent.
        if (this.parent.isEmpty() && ((JSONObject) newValue).isJSONObject()) {
            // Fields missing from the new object are kept rather than cleared, and the stored
            // schemas and id are never overwritten.
            JSONObject newJsonObject = (JSONObject) newValue;
            java.util.Iterator<String> keys = newJsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                switch (key) {
                    case SCHEMAS, ID -> {
                    }
                    default -> {
                        Object newFieldValue = newJsonObject.get(key);
                        jsonObject.put(key, newFieldValue);
                    }
                }
            }
            return Validation.valid(null);
        }
        // A nested object asks its parent to put the new value in its place under the same key.
        return parent
            .map(p -> p.replaceDescendant(this.maybeKey, this.jsonObject, newValue))
            .getOrElse(Validation.invalid(new ValidationError(ScimErrorType.INVALID_PATH, "Can't replace value for root container context (user or group)." )));
    }

    @Override
    Validation<ValidationError, Void> replaceDescendant(Option<String> maybeKey, Object oldValue, Object value) {
        // maybeKey must be present, because Option.get throws on none; oldValue is not consulted,
        // since a field is found by its key alone.
        jsonObject.put(maybeKey.get(), value);
        return Validation.valid(null);
    }

    @Override
    Validation<ValidationError, Void> removeDescendant(Option<String> maybeKey, Object value) {
        // The value argument is ignored and the field is dropped by key alone; maybeKey must be
        // present.
        jsonObject.remove(maybeKey.get());
        return Validation.valid(null);
    }

    @Override
    public Validation<ValidationError, Void> remove() {
        // For the root, peek runs nothing, so removing the root reports success without changing
        // anything.
        parent.peek(p -> p.removeDescendant(this.maybeKey, this.jsonObject));
        return Validation.valid(null);
    }

    @Override
    public String toString() {
        return "JsonContainerContext{" +
            "maybeKey=" + maybeKey +
            '}';
    }

}
