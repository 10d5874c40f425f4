package com.valvotra.scim.schema.validation;

import com.atlassian.json.jsonorg.JSONArray;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.filter.FilterContextFactory;
import com.valvotra.scim.filter.ScimFilterParser;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.Iterator;
import io.vavr.collection.List;
import io.vavr.control.Validation;

import org.apache.commons.lang3.StringUtils;

public class PatchFix {

    /**
     * Translates a non-filter path (simple name and a JSON value holding one key-value pair) to the equivalent
     * filter path on the form
     * <pre>attribute[key eq "value"]</pre>
     *
     * @param rawPath A direct name of a path (multi-valued) as given in the PATCH op (not a filter expression),
     *                such as <tt>"members"</tt> or <tt>"groups"</tt>.
     * @param value The JSON array whose single object holds the key-value pair used in the filter expression
     * @return A pair of the filter expression (for debugging) and the parsed filter context; or an error if more
     *         than one key-value pair was present, the direct attribute name was not alphanumeric, or the JSON value
     *         was not supported.
     */
    public static Validation<ValidationError, Tuple2<String, ScimFilterParser.PatchPathContext>> convertToFilter(String rawPath, Object value) {
        // Only a plain alphanumeric name can be wrapped, e.g. "members" with [{"value":"abc"}]
        // becomes members[value eq "abc"].
        if (!StringUtils.isAlphanumeric(rawPath)) {
            return Validation.invalid(new ValidationError(ScimErrorType.INVALID_VALUE,
                    "Can't convert 'value' to filter: 'path' must be simple/direct attribute name"));
        }

        // A non-array value, an empty array, an object without keys, or a non-string value all
        // throw. They all end up in the catch as "Unsupported JSON value".
        try {
            var array = (JSONArray) value;
            var jsonObject = array.getJSONObject(0);

            List<String> keys = Iterator.ofAll(jsonObject.keys()).toList();

            var stringValue = jsonObject.getString(keys.get());
            var key = keys.get();

            // Checked after reading the first pair, so an empty object fails through the catch and
            // not here.
            if (array.length() > 1 || keys.size() > 1) {
                return Validation.invalid(new ValidationError(ScimErrorType.INVALID_VALUE,
                        "Can't convert 'value' to filter: Exactly one key-value pair is required"));
            }

            // The key must be a plain attribute name, and quotes and backslashes in the value are
            // escaped, so neither can change what the filter selects.
            if (!key.matches("\\$?[A-Za-z_][A-Za-z0-9_-]*")) {
                return Validation.invalid(new ValidationError(ScimErrorType.INVALID_VALUE,
                        "Can't convert 'value' to filter: the key must be an attribute name"));
            }
            var escapedValue = stringValue.replace("\\", "\\\\").replace("\"", "\\\"");
            var filter = String.format("%s[%s eq \"%s\"]", rawPath, key, escapedValue);
            var ctx = FilterContextFactory.parsePatchPath(filter);
            return Validation.valid(Tuple.of(filter, ctx));

        } catch (Exception e) {
            return Validation.invalid(new ValidationError(ScimErrorType.INVALID_VALUE,
                    "Can't convert 'value' to filter: Unsupported JSON value"));
        }
    }
}
