/*
 * Collects each syntax error the lexer or parser reports as "position N: message", and getMessage
 * joins them with "; ", e.g. "position 3: x; position 9: y".
 */
package com.valvotra.scim.filter;

import io.vavr.collection.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Keeps the message of each syntax error reported by the lexer or parser.
 */
public class ListErrorListener extends BaseErrorListener {

    private List<String> messages = List.empty();

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
            int charPositionInLine, String msg, RecognitionException e) {
        messages = messages.append(String.format("position %d: %s", charPositionInLine, msg));
    }

    public String getMessage() {
        return messages.mkString("; ");
    }
}
