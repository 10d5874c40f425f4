package com.valvotra.scim;

/**
 * The kind of SCIM client a directory is provisioned by; stored by name on the directory.
 */
public enum ScimProviderKind {
    GENERIC
}
