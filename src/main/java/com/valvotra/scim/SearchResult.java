/*
 * Holds one page of search results together with its start index and overall total count. The page
 * size is not stored but read from the list.
 */
package com.valvotra.scim;

import io.vavr.collection.List;

public class SearchResult<T> {
 private final List<T> results;

 private final int startIndex;

 private final int totalResults;

 public SearchResult(List<T> results, int startIndex, int totalResults) {
   this.results = results;
   this.startIndex = startIndex;
   this.totalResults = totalResults;
 }

 public int getTotalResults() {
   return totalResults;
 }

 public int getStartIndex() {
   return startIndex;
 }

 public int getItemsPerPage() {
   // A page of 3 results with a total of 50 reports 3 items per page, so a short last page reports
   // its own size.
   return results.size();
 }

 public List<T> getResults() {
   return results;
 }
}
