/*
 * Binds the shared validator base to SCIM 1.1 and inherits every check unchanged.
 */
package com.valvotra.scim.schema.validation;

import com.valvotra.scim.ScimVersion;

public class ScimRequestValidatorV1 extends AbstractRequestValidator
        implements ScimRequestValidator {
    public ScimRequestValidatorV1() {
        super(ScimVersion.V1_1);
    }
}
