package com.valvotra.scim.filter;

import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;

/**
 * This strategy fails fast: the first syntax error aborts parsing instead of skipping tokens to
 * resynchronize.
 */
public final class NoRecoveryErrorHandler extends DefaultErrorStrategy {

    @Override
    public void recover(Parser recognizer, RecognitionException e) {
        throw e;
    }

    @Override
    public void sync(Parser recognizer) throws RecognitionException {
        // do nothing
    }
}
