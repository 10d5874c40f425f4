/*
 * Lists the two SCIM protocol versions, each paired with the path segment that names it, and
 * converts between a segment and its version.
 */
package com.valvotra.scim;

import java.util.function.Supplier;

public enum ScimVersion {
 V1_1("v1"),
 V2_0("v2");

 private final String pathValue;

 ScimVersion(String pathValue) {
   this.pathValue = pathValue;
 }

 public String pathValue() {
   return pathValue;
 }

 public <T> T fold(Supplier<T> onV1, Supplier<T> onV2) {
   // Any value other than V1_1 takes the v2 branch, and only the chosen supplier is evaluated.
   return this == V1_1 ? onV1.get() : onV2.get();
 }

 public static ScimVersion fromString(String value) {
   // Matching is exact and case-sensitive: "v1" gives V1_1, while "V1" or null throws.
   if ("v1".equals(value)) {
     return V1_1;
   } else if ("v2".equals(value)) {
     return V2_0;
   }
   throw new IllegalArgumentException("Invalid SCIM version '" + value + "'");
 }
}
