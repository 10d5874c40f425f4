package com.valvotra.scim.schema.marshaller;

import com.valvotra.scim.ScimQueryParams;

import io.vavr.collection.List;

import org.apache.commons.lang3.StringUtils;

public class ResponseAttributeFilterImpl implements ResponseAttributeFilter {
    private final List<String> includedAttributes;
    private final List<String> excludedAttributes;

    public ResponseAttributeFilterImpl(ScimQueryParams qryParms) {
        includedAttributes = qryParms.attributes();
        excludedAttributes = qryParms.excludedAttributes();
    }

    @Override
    public boolean accept(String attributeName) {
        // An empty attributes list includes everything, and exclusion always wins. Names compare
        // case-insensitively, as SCIM attribute names do. For example, attributes=userName together with
        // excludedAttributes=userName drops userName.
        boolean included = includedAttributes.isEmpty() || includedAttributes.exists(v -> StringUtils.equalsIgnoreCase(attributeName, v));
        boolean excluded = excludedAttributes.exists(v -> StringUtils.equalsIgnoreCase(attributeName, v));
        return included && !excluded;
    }
}
