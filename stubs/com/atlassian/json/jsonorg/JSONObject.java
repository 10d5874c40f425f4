// Stand-in for the host's JSON library (com.atlassian.json.jsonorg), handing the work on to org.json.
package com.atlassian.json.jsonorg;

import java.util.Iterator;

public class JSONObject extends org.json.JSONObject implements JSONElement {

    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        this(new JSONTokener(source));
    }

    public JSONObject(JSONTokener tokener) {
        super(tokener);
    }

    public JSONObject(JSONObject source, String[] names) {
        super(source, names);
    }

    public boolean isJSONObject() {
        return true;
    }

    /**
     * Walks the keys.
     */
    public Iterator<String> iterator() {
        return keys();
    }

    @Override
    public JSONObject put(String key, Object value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject put(String key, boolean value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject put(String key, int value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject getJSONObject(String key) {
        // A missing key throws org.json's JSONException, not the host library's own, so a catch of
        // this package's JSONException misses it.
        Object value = get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONObject[" + key + "] is not a JSONObject.");
    }

    @Override
    public JSONObject optJSONObject(String key) {
        Object value = opt(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    @Override
    public JSONArray optJSONArray(String key) {
        Object value = opt(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }
}
