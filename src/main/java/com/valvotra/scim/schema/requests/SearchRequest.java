/*
 * Holds paging and filter settings for a list query, with a 1-based start index.
 */
package com.valvotra.scim.schema.requests;

import com.valvotra.scim.filter.ScimFilter;

import io.vavr.control.Option;

public class SearchRequest {
    private final int startIndex;
    private final int count;
    private final Option<ScimFilter> filter;

    public SearchRequest() {
        // The defaults ask for everything: start at the first item, a count of Integer.MAX_VALUE,
        // and no filter.
        this(1, Integer.MAX_VALUE, Option.none());
    }

    public SearchRequest(int startIndex, int count, Option<ScimFilter> filter) {
        // Start indexes are 1-based, so 0 or any negative value throws. The count is stored as
        // given.
        if (startIndex < 1) {
            throw new IllegalArgumentException("invalid startIndex: " + startIndex);
        }
        this.startIndex = startIndex;
        this.count = count;
        this.filter = filter;
    }

    public int getStartIndex() { return startIndex; }
    public int getCount() { return count; }
    public Option<ScimFilter> getFilter() { return filter; }
}
