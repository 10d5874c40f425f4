package com.valvotra.scim.schema.evaluation.json;

/**
 * Mutation context at the end of a path.
 */
public interface MutationTerminatingContext extends TerminatingContext {}
