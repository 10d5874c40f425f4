/*
 * Lists the HTTP methods a request's method string can map to, by exact name.
 */
package com.valvotra.scim;

public enum HttpMethod {
    GET, POST, PUT, PATCH, DELETE;
}
