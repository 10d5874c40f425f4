// Stand-in for the host's JSON library (com.atlassian.json.jsonorg), handing the work on to org.json.
package com.atlassian.json.jsonorg;

/**
 * Builds this package's JSONObject and JSONArray for nested values.
 */
public class JSONTokener extends org.json.JSONTokener {

    public JSONTokener(String source) {
        super(source);
    }

    @Override
    public Object nextValue() throws JSONException {
        char c = nextClean();
        back();
        if (c == '{') {
            return new JSONObject(this);
        }
        if (c == '[') {
            return new JSONArray(this);
        }
        return super.nextValue();
    }
}
