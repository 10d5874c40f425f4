// Stand-in for the host's JSON library (com.atlassian.json.jsonorg), handing the work on to org.json.
package com.atlassian.json.jsonorg;

/**
 * A JSON object or array.
 */
public interface JSONElement {
}
