/*
 * Starts the library with a data-source password the repository cannot decode. It checks that the
 * repository then comes up without an initialized data source and answers lookups with empty
 * results instead of failing. The test has its own context and does not use the test base.
 */
package com.se.dcos.authn;

import com.se.common.model.user.User;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = AuthNSpringConfiguration.class, properties = "spring.datasource.password=not-encrypted")
@ActiveProfiles(AuthnProfile.AUTHN)
class UndecodableCredentialsTest {
    @Autowired
    private DefaultUserRepository<User> repository;

    @Test
    void startsWithRepositoryUninitialized() throws Exception {
        assertFalse(repository.isDataSourceInitialized());
        assertFalse(repository.findByUserNameIgnoreCase("admin").isPresent());
        assertTrue(repository.getAllUsers().isEmpty());
    }
}
