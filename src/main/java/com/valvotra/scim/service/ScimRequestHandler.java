package com.valvotra.scim.service;

import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimResponse;

/**
 * Functional interface for handling scim requests
 */
@FunctionalInterface
public interface ScimRequestHandler {
    /**
     * Any service method taking a context and returning a response fits here.
     */
    ScimResponse handle(ScimRequestContext context);
}
