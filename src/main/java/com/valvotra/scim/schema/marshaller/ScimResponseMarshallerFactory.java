/*
 * Picks marshallers by SCIM version. ScimVersion.fold takes two suppliers: the first yields the V1
 * variant and the second the V2 variant. Every call creates a new instance.
 */
package com.valvotra.scim.schema.marshaller;

import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimVersion;

public class ScimResponseMarshallerFactory {

    public static ScimResponseMarshaller responseMarshaller(ScimRequestContext scimRequestContext) {
        final ScimRequest scimRequest = scimRequestContext.getScimRequest();
        final ScimVersion version = scimRequest.getScimVersion();

        // The response marshaller gets the whole request context, while the error marshaller below
        // needs only the version.
        return version.fold(() -> new ScimResponseMarshallerV1(scimRequestContext),
                () -> new ScimResponseMarshallerV2(scimRequestContext));
    }

    public static ScimErrorMarshaller errorMarshaller(ScimVersion scimVersion) {
        return scimVersion.fold(() -> new ScimErrorMarshallerV1(),
                () -> new ScimErrorMarshallerV2());
    }

    /**
     * The attribute predicate accepts every name, so the fragment marshaller never drops an
     * attribute. The version and meta URL builder come from the same context.
     */
    public static FragmentMarshaller nonFilteringFragmentMarshaller(ScimRequestContext scimRequestContext) {
        final ScimRequest request = scimRequestContext.getScimRequest();

        return new FragmentMarshaller(
                request.getScimVersion(),
                attributeName -> true,
                scimRequestContext.getMetaUrlBuilder());
    }
}
