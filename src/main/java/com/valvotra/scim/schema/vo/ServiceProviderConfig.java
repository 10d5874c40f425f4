/*
 * Declares a class with no fields or methods, so instances carry no data.
 */
package com.valvotra.scim.schema.vo;

public class ServiceProviderConfig {
    
}
