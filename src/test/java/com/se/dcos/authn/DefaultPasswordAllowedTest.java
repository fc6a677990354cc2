/*
 * Runs with authn.allow-default-password set, which lets the seeded admin log in with the default
 * password that is refused otherwise.
 */
package com.se.dcos.authn;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.assertTrue;

@TestPropertySource(properties = "authn.allow-default-password=true")
class DefaultPasswordAllowedTest extends AuthNTestBase {

    @Test
    void adminLogsInWithDefaultPassword() throws Exception {
        assertTrue(manager.authenticate("admin", "admin").isPresent());
    }
}
