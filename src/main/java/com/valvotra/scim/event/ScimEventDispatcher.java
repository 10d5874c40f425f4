/*
 * Passes each SCIM request and its response to a fixed list of listeners supplied at construction.
 */
package com.valvotra.scim.event;

import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimResponse;

import io.vavr.collection.List;

public class ScimEventDispatcher {

    private final List<ScimEventListener> listeners;

    public ScimEventDispatcher(List<ScimEventListener> listeners) {
        this.listeners = listeners;
    }

    public List<ScimEventListener> getListeners() {
        return listeners;
    }

    /**
     * Calls the listeners one after another in list order, and an exception from one listener
     * stops the rest.
     */
    public void notifyResponse(ScimRequest req, ScimResponse res) {
        listeners.forEach(listener -> listener.onScimResponse(req, res));
    }
}
