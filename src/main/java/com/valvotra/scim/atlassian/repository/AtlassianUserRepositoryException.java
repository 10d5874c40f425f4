/*
 * Unchecked exception that pairs an SpiError code with a message and an optional cause, so a
 * caller can report which SPI failure occurred.
 */
package com.valvotra.scim.atlassian.repository;

import com.valvotra.scim.spi.SpiError;

@SuppressWarnings("serial")
public class AtlassianUserRepositoryException extends RuntimeException {

    private final SpiError spiError;

    public AtlassianUserRepositoryException(final SpiError spiError, final String message, final Exception exception) {
        // Suppression and stack-trace writing are turned off, so no stack trace is captured.
        super(message, exception, false, false);
        this.spiError = spiError;
    }

    public AtlassianUserRepositoryException(final SpiError spiError, final String message) {
        this(spiError, message, null);
    }

    public SpiError getSpiError() {
        return spiError;
    }

}
