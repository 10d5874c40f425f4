// Stand-in for the host's JSON library (com.atlassian.json.jsonorg), handing the work on to org.json.
package com.atlassian.json.jsonorg;

public class JSONException extends org.json.JSONException {

    public JSONException(String message) {
        super(message);
    }
}
