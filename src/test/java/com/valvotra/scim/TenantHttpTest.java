package com.valvotra.scim;

import io.vavr.control.Option;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Test base: one stand-in host per test class, and a new tenant of it for each test.
 */
abstract class TenantHttpTest {

    static ScimHttp host;
    ScimHttp scim;

    @BeforeAll
    static void startHost() throws Exception {
        host = ScimHttp.start(Option.none());
    }

    @BeforeEach
    void newTenant() throws Exception {
        scim = host.tenant();
    }
}
