package com.valvotra.scim.filter;

import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.InputMismatchException;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Token;

/**
 * This strategy fails fast: the first syntax error aborts parsing instead of skipping tokens to
 * resynchronize.
 */
public final class NoRecoveryErrorHandler extends DefaultErrorStrategy {

    @Override
    public void recover(Parser recognizer, RecognitionException e) {
        throw e;
    }

    /**
     * A missing or extra token fails as well, instead of being conjured or skipped.
     */
    @Override
    public Token recoverInline(Parser recognizer) throws RecognitionException {
        throw new InputMismatchException(recognizer);
    }

    @Override
    public void sync(Parser recognizer) throws RecognitionException {
        // do nothing
    }
}
