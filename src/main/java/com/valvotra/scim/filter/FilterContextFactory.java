/*
 * Turns a SCIM filter string into an ANTLR parse tree, either as a full filter or as a patch path.
 * Both entry points get the same lexer-parser pair from parser(), which shares one error listener
 * between the lexer and the parser. Any reported error becomes an IllegalArgumentException.
 * Parsing stops at the first syntax error because the parser uses NoRecoveryErrorHandler.
 */
package com.valvotra.scim.filter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;

public class FilterContextFactory {

    /**
     * Works the same way as parseFilter but starts from the patchPath rule.
     */
    public static ScimFilterParser.PatchPathContext parsePatchPath(String filter) {
        ListErrorListener errorListener = new ListErrorListener();
        try {
            ScimFilterParser parser = parser(filter, errorListener);
            ScimFilterParser.PatchPathContext ctx = parser.patchPath();
            // The lexer skips a character it can't read; the filter is refused rather than used
            // without it.
            if (!errorListener.getMessage().isEmpty()) {
                throw new IllegalArgumentException(errorListener.getMessage());
            }
            return ctx;
        } catch (IOException e) {
            // Reading an in-memory byte array is not expected to fail, so this is wrapped in an
            // unchecked exception rather than reported as bad input.
            throw new RuntimeException("Unexpected SCIM filter parse exception", e);
        } catch (RecognitionException e) {
            // Syntax errors rethrown by NoRecoveryErrorHandler arrive here and become
            // IllegalArgumentException, carrying the shared listener's text.
            throw new IllegalArgumentException(errorListener.getMessage(), e);
        }
    }

    public static ScimFilterParser.FilterContext parseFilter(String filter) {
        ListErrorListener errorListener = new ListErrorListener();
        try {
            ScimFilterParser parser = parser(filter, errorListener);
            ScimFilterParser.FilterContext ctx = parser.filter();
            if (!errorListener.getMessage().isEmpty()) {
                throw new IllegalArgumentException(errorListener.getMessage());
            }
            return ctx;
        } catch (IOException e) {
            throw new RuntimeException("Unexpected SCIM filter parse exception", e);
        } catch (RecognitionException e) {
            throw new IllegalArgumentException(errorListener.getMessage(), e);
        }
    }

    private static ScimFilterParser parser(String filter, ListErrorListener errorListener)
            throws IOException {
        // A null filter fails here with NullPointerException, before any parsing.
        ByteArrayInputStream is = new ByteArrayInputStream(filter.getBytes(StandardCharsets.UTF_8));
        ScimFilterLexer lexer = new ScimFilterLexer(CharStreams.fromStream(is));
        // Removing the default listeners keeps errors off the console and sends them only to
        // errorListener.
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorListener);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        ScimFilterParser parser = new ScimFilterParser(tokens);
        parser.setErrorHandler(new NoRecoveryErrorHandler());
        parser.removeErrorListeners();
        parser.addErrorListener(errorListener);
        return parser;
    }
}
