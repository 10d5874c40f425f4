/*
 * Extends the JSON tokener to reject keys that are objects or arrays. After each value it records
 * whether that value was an object or array. The next non-whitespace character it fetches is then
 * checked for a key separator.
 */
package com.valvotra.scim;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.json.jsonorg.JSONTokener;

/**
 * {@link JSONTokener} implementation which only accepts String keys on a {@link JSONObject}
 *
 */
final class StringKeyJSONTokener extends JSONTokener {
 private boolean lastValueWasObjectOrArray = false;

 StringKeyJSONTokener(String source) {
   super(source);
 }

 @Override
 public Object nextValue() throws JSONException {
   final Object value = super.nextValue();
   lastValueWasObjectOrArray = value instanceof JSONObject || value instanceof JSONArray;
   return value;
 }

 @Override
 public char nextClean() throws JSONException {
   final char c = super.nextClean();

   if (lastValueWasObjectOrArray) {
     // The flag is cleared at once, so only the character right after the value is checked. After
     // the array in {[1]:2} the next character is ':' and parsing fails, while the comma after {}
     // in [{},1] passes.
     lastValueWasObjectOrArray = false;

     if (c == ':' || c == '=') {
       throw syntaxError("A JSONObject key must not be an object or array");
     }
   }
   return c;
 }
}
