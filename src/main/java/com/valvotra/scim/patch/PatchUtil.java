/*
 * Converts parsed attribute paths into lists of attribute names for resolving against mutation
 * contexts, adding the enterprise user schema as a leading segment when the path names it.
 */
package com.valvotra.scim.patch;

import com.valvotra.scim.filter.ScimFilterParser;

import io.vavr.collection.List;
import io.vavr.collection.Seq;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

public class PatchUtil {
    /**
     * A schema token that starts with the enterprise user URN adds that fixed URN as the first
     * segment. Any other schema token is dropped, and a null schema leaves just the names: name
     * and givenName give [name, givenName].
     */
    public static List<String> toPathList(TerminalNode schema, java.util.List<TerminalNode> nodes) {
        List<String> path = List.ofAll(nodes).map(ParseTree::getText);
        if (schema != null && schema.getText().startsWith("urn:ietf:params:scim:schemas:extension:enterprise:2.0:User")) {
            return path.prepend("urn:ietf:params:scim:schemas:extension:enterprise:2.0:User");
        } else {
            return path;
        }
    }

    public static Seq<String> toPathList(ScimFilterParser.AttrPathContext attrPath) {
        return toPathList(attrPath.SCHEMA(), attrPath.ATTRNAME());
    }
}
