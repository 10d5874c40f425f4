package com.valvotra.scim.schema.evaluation.json;

/**
 * Used to mark a context that is terminating a given path expression
 * (e.g. the last part of name.givenName)
 */
public interface TerminatingContext extends MutationContext {}
