/*
 * Checks the user repository against rows written directly with SQL by the test base. It checks
 * that the data source came up with the configured credentials and that users are read with their
 * locale properties and roles. It also checks that an update touches only an existing row, and
 * that the admin password reset flag is stored only once.
 */
package com.se.dcos.authn;

import com.se.common.model.UserRole;
import com.se.common.model.user.User;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultUserRepositoryTest extends AuthNTestBase {

    @Test
    void connectsWithDecodedCredentials() {
        // This is true only when the repository could decode the configured credentials and build
        // its data source; UndecodableCredentialsTest shows the false case.
        assertTrue(repository.isDataSourceInitialized());
    }

    @Test
    void findsUsersWithTheirLocaleAndRoles() throws Exception {
        addUser(2, "operator", STRONG);
        jdbc.update("INSERT INTO LOCALE_SETTINGS (ID, LOCALE) VALUES (?, ?)", 2, "fr_FR");
        jdbc.update("INSERT INTO LOCALE_SETTINGS_MESSAGEFORMAT (LOCALE_SETTINGS_ID, ELEMENT) VALUES (?, ?)", 2, "SHORT");
        User admin = repository.getDefaultUser().get();

        // The locale row and its message-format element, both keyed by user id 2, come back as the
        // LOCALE and MESSAGE_FORMAT properties.
        assertEquals(Map.of("LOCALE", "fr_FR", "MESSAGE_FORMAT", "SHORT"), repository.findById(2).get().getProperties());
        assertEquals(2L, repository.findByUserNameIgnoreCase("OPERATOR").get().getId());
        assertFalse(repository.findById(99).isPresent());
        assertEquals(Set.of("admin", "operator"), names(repository.getAllUsers()));
        assertEquals(Set.of("admin"), names(repository.findAllByRole(UserRole.ROLE_ADMIN)));
        assertEquals(Set.of(UserRole.ROLE_ADMIN), repository.getRoles(admin));
    }

    @Test
    void updatesOneUserOnly() throws Exception {
        User admin = repository.getDefaultUser().get();
        admin.setPassword("changed");
        User missing = new User();
        missing.setId(99L);

        assertEquals("changed", repository.updateUser(admin).get().getPassword());
        // An update that matches no row throws rather than returning empty.
        assertThrows(SQLException.class, () -> repository.updateUser(missing));
    }

    @Test
    void recordsAdminPasswordResetFlagOnce() throws Exception {
        // Calling this twice must still leave a single ADMIN_PASSWORD_RESET row, and its ID is 1.
        repository.setDefaultAdminPasswordResetFlag();
        repository.setDefaultAdminPasswordResetFlag();

        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM APP_METADATA WHERE NAME = ?", Integer.class,
                "ADMIN_PASSWORD_RESET"));
        assertEquals(1L, jdbc.queryForObject("SELECT ID FROM APP_METADATA WHERE NAME = ?", Long.class,
                "ADMIN_PASSWORD_RESET"));
    }

    private static Set<String> names(Set<User> users) {
        return users.stream().map(User::getUserName).collect(Collectors.toSet());
    }
}
