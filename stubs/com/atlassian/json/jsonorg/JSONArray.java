// Stand-in for the host's JSON library (com.atlassian.json.jsonorg), handing the work on to org.json.
package com.atlassian.json.jsonorg;

public class JSONArray extends org.json.JSONArray implements JSONElement {

    public JSONArray() {
        super();
    }

    public JSONArray(JSONTokener tokener) {
        super(tokener);
    }

    @Override
    public JSONArray put(Object value) {
        super.put(value);
        return this;
    }

    @Override
    public JSONArray put(int index, Object value) {
        super.put(index, value);
        return this;
    }

    @Override
    public JSONObject getJSONObject(int index) {
        // An out-of-range index throws org.json's JSONException, not the host library's own.
        Object value = get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    @Override
    public JSONObject optJSONObject(int index) {
        Object value = opt(index);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }
}
