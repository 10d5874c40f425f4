/*
 * Holds a SCIM filter string together with its parse tree, which is built once in the constructor.
 */
package com.valvotra.scim.filter;

public class ScimFilter {

    private final String filter;

    private final ScimFilterParser.FilterContext filterContext;

    /**
     * Invalid syntax is rejected with IllegalArgumentException, so every instance wraps a filter
     * that parsed.
     */
    public ScimFilter(String filter) throws IllegalArgumentException {
        this.filter = filter;
        this.filterContext = FilterContextFactory.parseFilter(filter);
    }

    public String getFilter() {
        return filter;
    }

    public ScimFilterParser.FilterContext getFilterContext() {
        return filterContext;
    }

    @Override
    public String toString() {
        return "ScimFilter{"
               + "filter='"
               + filter
               + '\''
               + '}';
    }
}
