/*
 * Pairs a parsed request with the server SPI for handlers, and builds a new MetaUrlBuilder from
 * the request on every getMetaUrlBuilder call.
 */
package com.valvotra.scim;

import com.valvotra.scim.spi.ScimServerSpi;

public class ScimRequestContext {
    private final ScimRequest scimRequest;
    private final ScimServerSpi spi;

    public ScimRequestContext(ScimRequest scimRequest, ScimServerSpi spi) {
        this.scimRequest = scimRequest;
        this.spi = spi;
    }

    public ScimRequest getScimRequest() {
        return scimRequest;
    }

    public MetaUrlBuilder getMetaUrlBuilder() {
        return MetaUrlBuilder.fromRequest(scimRequest);
    }

    public ScimServerSpi getSpi() {
        return spi;
    }
}
