/*
 * Wraps a JSON array that a parent context holds under a key, so that SCIM filters and patch
 * operations can read and change it. Reads wrap each element through toMutationContext and either
 * flatten the lookups into child elements or keep the elements that match a value filter. Writes
 * either act on the array itself or push the remaining path into every element. replace and remove
 * go through the parent, because the parent owns the key under which the array is stored.
 */
package com.valvotra.scim.schema.evaluation.json;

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

public class JsonArrayContext extends JsonElementContext {

    /**
     * The key under which the parent stores this array, passed back to the parent when the array
     * is removed or re-added.
     */
    private final String key;
    private final JsonElementContext parent;
    private final JSONArray jsonArray;

    public JsonArrayContext(String key, JsonElementContext parent, JSONArray jsonArray) {
        this.key = Objects.requireNonNull(key);
        this.parent = Objects.requireNonNull(parent);
        this.jsonArray = Objects.requireNonNull(jsonArray);
    }

    @Override
    public Object getValue() {
        return jsonArray;
    }

    @Override
    public List<MutationContext> getElementByKey(String key) {
        // We do want to flatten nested arrays
        // Example: userGroups[groups.display eq "Admins"]
        List<MutationContext> list = List.empty();
        for (int idx = 0; idx < jsonArray.length(); idx++) {
            MutationContext arrayItem = toMutationContext(Option.none(), jsonArray.get(idx));
            if (arrayItem instanceof MutationContainerContext) {
                List<MutationContext> arrayValues = ((MutationContainerContext) arrayItem).getElementByKey(key);
                list = list.appendAll(arrayValues);
            } else {
                // We do not want to throw, since this filter may be called for different types
                // e.g. userGroups[display ea "Admin"]
                list = list.append(arrayItem);
            }
        }
        return List.ofAll(list);
    }

    @Override
    public List<MutationContext> getByValueSelectionFilter(ParseTree filter) {
        // Primitive elements are dropped before filtering, and each remaining element is kept when
        // a new AttributeFilterEvaluationVisitor over it returns true for the filter.
        return List.ofAll(Iterator.ofAll(jsonArray.iterator()))
            .map(arrayElement -> toMutationContext(Option.none(), arrayElement))
            .filter(mc -> mc instanceof MutationContainerContext)
            .filter(mc -> new AttributeFilterEvaluationVisitor(mc).visit(filter))
            ;
    }

    @Override
    public boolean evaluate(String operator, String criteria) {
        // An array as a whole never matches a comparison, whatever the operator or criteria.
        return false;
    }

    @Override
    public Validation<ValidationError, Void> insertValue(Seq<String> path, Object value) {
        // The head names this array and is used only in the error message; the tail is what gets
        // applied to the elements.
        String thisKey = path.head();
        Seq<String> tail = path.tail();

        if (tail.isEmpty()) {
            // When no path is left, the value is appended as a new element instead of being set
            // under a key.
            jsonArray.put(value);
            return Validation.valid(null);
        }

        if (jsonArray.length() == 0) {
            // An empty array gets one empty object so that the rest of the path can be created
            // inside it; without it, the loop below would not run and the insert would report
            // success with no change.
            jsonArray.put(new JSONObject());
        }

        // The remaining path is inserted into every element, so emails.type sets type on each
        // email object. The first element that fails stops the loop and its error is returned, and
        // the elements handled before it stay changed.
        for (int i = 0; i < jsonArray.length(); i++) {
            Object item = jsonArray.get(i);
            MutationContext mc = toMutationContext(Option.none(), item);
            Validation<ValidationError, Void> v;
            if (mc instanceof MutationContainerContext) {
                v = ((MutationContainerContext) mc).insertValue(tail, value);
            } else {
                v = Validation.invalid(
                    new ValidationError(
                        ScimErrorType.INVALID_PATH,
                        "%s along path %s is a primitive value, further insertion not possible".formatted(thisKey, path.mkString("."))
                    )
                );
            }
            if (v.isInvalid()) {
                return v;
            }
        }
        return Validation.valid(null);
    }

    @Override
    public Validation<ValidationError, Void> addValue(Object newValue) {
        addValueToJsonArray(this.jsonArray, newValue);
        return Validation.valid(null);
    }

    @Override
    public Validation<ValidationError, Void> replace(Object value) {
        if (!(value instanceof JSONArray)) {
            return Validation.invalid(new ValidationError(ScimErrorType.INVALID_VALUE, key + "can't be replaced: Value must be JSONArray, found: " + value.getClass().getSimpleName()));
        }
        // Swap the array in the parent: drop the old one and add an object holding the new array under the same key
        this.parent.removeDescendant(Option.of(key), jsonArray);
        JSONObject newValue = new JSONObject().put(key, value);
        // Removing first matters when the parent is a JsonContainerContext: its addValue merges
        // into a field that already holds an array, so without the removal the new array would be
        // added to the old one instead of replacing it.
        return parent.addValue(newValue);
    }

    @Override
    Validation<ValidationError, Void> replaceDescendant(Option<String> maybeKey, Object oldValue, Object value) {
        for (int i = 0; i < jsonArray.length(); i++) {
            Object o = jsonArray.get(i);
            // Every element equal to oldValue is replaced, duplicates included; the key is ignored
            // because array elements have none.
            if (o.equals(oldValue)) {
                jsonArray.put(i,value);
            }
        }
        return Validation.valid(null);
    }

    @Override
    Validation<ValidationError, Void> removeDescendant(Option<String> maybeKey, Object value) {
        var it = jsonArray.iterator();
        while (it.hasNext()) {
            if (it.next().equals(value)) {
                // it doesn't matter here whether key is the same
                it.remove();
            }
        }
        return Validation.valid(null);
    }

    @Override
    public Validation<ValidationError, Void> remove() {
        return parent.removeDescendant(Option.of(key), jsonArray);
    }

    @Override
    public String toString() {
        return "JsonArrayContext{" +
            "key='" + key + '\'' +
            '}';
    }
}
