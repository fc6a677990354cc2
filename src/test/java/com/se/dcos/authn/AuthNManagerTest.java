/*
 * Exercises the password rules of the authentication manager on a fresh schema that holds the
 * seeded admin plus any users each test adds. The tests cover case-insensitive lookup, an admin
 * still on its default password counting as having none, direct and self-service password changes,
 * and validation of the old, repeated and new passwords. They also cover role lookup and the
 * salted encoder. Users come from the base class's addUser, which stores an encoded password or
 * null. Results are checked through the manager, the repository or the encoder.
 */
package com.se.dcos.authn;

import com.se.common.model.UserRole;
import com.se.common.model.user.User;
import com.se.common.validation.WeakPasswordException;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthNManagerTest extends AuthNTestBase {

    @Test
    void authenticatesByNameIgnoringCase() throws Exception {
        addUser(2, "Operator", STRONG);

        // The name lookup ignores case but the password must match exactly; an unknown name and a
        // wrong password both give empty rather than an exception.
        assertEquals(2L, manager.authenticate("oPERATOR", STRONG).get().getId());
        assertFalse(manager.authenticate("operator", "wrong").isPresent());
        assertFalse(manager.authenticate("nobody", STRONG).isPresent());
    }

    @Test
    void adminOnDefaultPasswordHasNoPasswordSet() throws Exception {
        User admin = manager.getDefaultUser().get();

        // The seeded admin on its default password counts as unset, and that password is refused
        // unless DefaultPasswordAllowedTest's setting is on.
        assertFalse(manager.isPasswordSet(admin));
        assertFalse(manager.authenticate("admin", "admin").isPresent());
    }

    @Test
    void setsPasswordDirectly() throws Exception {
        // A null password leaves the column null, so this user starts with no password set.
        User user = addUser(2, "newcomer", null);
        User admin = manager.getDefaultUser().get();
        assertFalse(manager.isPasswordSet(user));

        manager.setPassword(user, STRONG);
        // Setting admin's password ends its default-password state, so admin can log in
        // afterwards.
        manager.setPassword(admin, STRONG);

        assertTrue(manager.isPasswordSet(user));
        assertTrue(manager.isPasswordSet(admin));
        assertTrue(manager.authenticate("admin", STRONG).isPresent());
    }

    @Test
    void changesOwnPasswordOrAnyoneAsAdmin() throws Exception {
        User operator = addUser(2, "operator", STRONG);

        // The operator changes their own password given the old one; the admin then changes the
        // operator's password, again passing the current old one.
        assertTrue(manager.changePassword("operator", STRONG, "N3w!secret", operator).isPresent());
        assertTrue(manager.changePassword("operator", "N3w!secret", "Adm1n!set", manager.getDefaultUser().get()).isPresent());
        assertTrue(manager.authenticate("operator", "Adm1n!set").isPresent());
    }

    @Test
    void refusesChangesOfOthersOrWithWrongOldPassword() throws Exception {
        User operator = addUser(2, "operator", STRONG);
        addUser(3, "clerk", STRONG);
        String hash = operator.getPassword();

        // A non-admin acting on another user's account throws, while a wrong old password only
        // gives empty; in neither case does the stored hash change.
        assertThrows(AccessDeniedException.class, () -> manager.changePassword("clerk", STRONG, "N3w!secret", operator));
        assertFalse(manager.changePassword("operator", "wrong", "N3w!secret", operator).isPresent());
        assertEquals(hash, repository.findById(2).get().getPassword());
    }

    @Test
    void validatesOldPasswordRepetitionAndStrength() throws Exception {
        User operator = addUser(2, "operator", STRONG);

        assertThrows(AuthenticationException.class, () -> manager.validatePassword(operator, "wrong", "N3w!secret", "N3w!secret"));
        // The confirmation differs only in the case of its last letter and still fails, so
        // repetition is compared case-sensitively.
        assertThrows(AuthenticationException.class, () -> manager.validatePassword(operator, STRONG, "N3w!secret", "N3w!secreT"));
        for (String weak : List.of("Sh0rt!", "n0upper!case", "N0LOWER!CASE", "NoDigits!here", "N0special1")) {
            // Each sample breaks one rule: shorter than 8 characters, no upper case, no lower
            // case, no digit, or no special character.
            assertThrows(WeakPasswordException.class, () -> manager.validatePassword(operator, null, weak, weak), weak);
        }
        manager.validatePassword(operator, STRONG, "N3w!secret", "N3w!secret");
    }

    @Test
    void findsUsersByRole() throws Exception {
        User operator = addUser(2, "operator", STRONG);
        User admin = manager.getDefaultUser().get();

        // In the fresh schema only the seeded admin holds ROLE_ADMIN.
        assertEquals(Set.of("admin"), manager.getUsersByRole(UserRole.ROLE_ADMIN).stream()
                .map(User::getUserName).collect(Collectors.toSet()));
        assertTrue(manager.hasRole(admin, UserRole.ROLE_ADMIN));
        assertFalse(manager.hasRole(operator, UserRole.ROLE_ADMIN));
    }

    @Test
    void encodedPasswordIsReproducedFromItsSalt() {
        String hash = encoder.encode(STRONG);

        // The hash carries its salt, so re-encoding the same password with the extracted salt
        // reproduces the hash exactly.
        assertEquals(hash, encoder.encode(STRONG, encoder.extractSalt(hash)));
        assertTrue(encoder.matches(STRONG, hash));
        assertFalse(encoder.matches("wrong", hash));
    }
}
