package com.valvotra.scim.schema.evaluation.json;

import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Validation;

import org.antlr.v4.runtime.tree.ParseTree;

/**
 * This represents a JSON object and enables resolution of its children.
 */
public interface MutationContainerContext extends MutationContext {


    /**
     * Obtain the elements for the key, if present.
     * @param key the key
     * @return the element, if present
     */
    List<MutationContext> getElementByKey(String key);


    /**
     * Get children for the path expression.
     * @param path the path expression
     * @return the children
     */
    <T extends MutationContext> List<T> resolve(Seq<String> path);

    /**
     * Selects the children that match a parsed value-selection filter. The filter arrives as an
     * ANTLR parse tree, so callers parse the expression first. The result is a list because
     * several children can match.
     */
    List<MutationContext> getByValueSelectionFilter(ParseTree filter);

    /**
     * Insert the value at the specified path.
     * @param path the path expression
     * @param value the value to insert (can be a JSON element or a scalar value)
     */
    Validation<ValidationError, Void> insertValue(Seq<String> path, Object value);

}
