/*
 * Drives the session manager through mock requests, each with its own remote address so that one
 * test's per-address failure counts do not affect another. It checks that a Basic login replaces
 * the existing session and reports destroy, create and authenticate events in that order. It
 * checks that three wrong passwords lock a user or an address until the lockout lapses, and that a
 * success clears the counts. It also checks how the first password goes to the admin or to the
 * session's principal.
 */
package com.se.dcos.authn;

import com.se.common.model.user.User;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthNSessionManagerTest extends AuthNTestBase {

    @Test
    void basicLoginOpensNewSessionInPlaceOfOldOne() throws Exception {
        addUser(2, "operator", STRONG);
        MockHttpServletRequest request = request("login");
        MockHttpSession old = (MockHttpSession) request.getSession();
        // The session is marked as one the client already had, which the login then has to
        // replace.
        old.setNew(false);

        User user = manager.authenticate(request, basic("operator", STRONG)).get();

        assertEquals("operator", user.getUserName());
        assertTrue(old.isInvalid());
        String id = request.getSession().getId();
        // The old session is destroyed before the new one is created, and the user is reported
        // under the new session's id.
        assertEquals(List.of("destroyed " + old.getId(), "created " + id, "authenticated operator in " + id),
                manager.events);
    }

    @Test
    void wrongPasswordsAreDeniedUntilUserOrAddressIsLocked() throws Exception {
        addUser(2, "operator", STRONG);
        // Each try comes from a new address, so only the per-user count grows: failures one and
        // two are denied, and the third locks operator.
        assertThrows(AccessDeniedException.class, () -> manager.authenticate(request("a"), basic("operator", "wrong")));
        assertThrows(AccessDeniedException.class, () -> manager.authenticate(request("b"), basic("operator", "wrong")));
        assertThrows(AccountLockedException.class, () -> manager.authenticate(request("c"), basic("operator", "wrong")));

        MockHttpServletRequest request = request("d");
        // Here the names differ but the address stays "d", so the per-address count reaches three
        // and locks even for unknown names.
        assertThrows(AccessDeniedException.class, () -> manager.authenticate(request, basic("nobody1", "wrong")));
        assertThrows(AccessDeniedException.class, () -> manager.authenticate(request, basic("nobody2", "wrong")));
        assertThrows(AccountLockedException.class, () -> manager.authenticate(request, basic("nobody3", "wrong")));
    }

    @Test
    void successResetsTheCounts() throws Exception {
        addUser(2, "clerk", STRONG);
        MockHttpServletRequest request = request("reset");
        assertThrows(AccessDeniedException.class, () -> manager.authenticate(request, basic("clerk", "wrong")));
        assertThrows(AccessDeniedException.class, () -> manager.authenticate(request, basic("clerk", "wrong")));
        // A success after two failures clears the count, so the next wrong try counts as the first
        // and is only denied, not locked.
        assertTrue(manager.authenticate(request, basic("clerk", STRONG)).isPresent());
        assertThrows(AccessDeniedException.class, () -> manager.authenticate(request, basic("clerk", "wrong")));
    }

    @Test
    void countsResetAfterTheLockoutDuration() throws Exception {
        addUser(2, "auditor", STRONG);
        MockHttpServletRequest request = request("timer");
        for (int i = 0; i < 2; i++) {
            assertThrows(AccessDeniedException.class, () -> manager.authenticate(request, basic("auditor", "wrong")));
        }
        assertThrows(AccountLockedException.class, () -> manager.authenticate(request, basic("auditor", "wrong")));
        // The lockout configured for the tests must lapse within this 1.5 second sleep, so the
        // fourth wrong try starts a new count and is only denied.
        Thread.sleep(1500);
        assertThrows(AccessDeniedException.class, () -> manager.authenticate(request, basic("auditor", "wrong")));
    }

    @Test
    void missingOrOtherAuthorizationGivesEmpty() throws Exception {
        assertFalse(manager.authenticate(request("none"), null).isPresent());
        // Only the Basic scheme is read; no header, or a Bearer one, gives empty.
        assertFalse(manager.authenticate(request("none"), "Bearer abc").isPresent());
    }

    @Test
    void firstPasswordOfAdminIsSetOnceAndLogsIn() throws Exception {
        MockHttpServletRequest request = request("first");

        // With no principal in the session, the first password goes to the seeded admin. The same
        // call logs admin into this session, as the single authenticated event shows, with no
        // session replaced.
        assertEquals("admin", manager.setPassword(request, STRONG).get().getUserName());

        assertTrue(manager.authenticate("admin", STRONG).isPresent());
        assertEquals(List.of("authenticated admin in " + request.getSession().getId()), manager.events);
        // Admin's password is now set, so a second first-password attempt from another request
        // fails.
        AuthenticationException e = assertThrows(AuthenticationException.class,
                () -> manager.setPassword(request("again"), "0ther!pass"));
        assertEquals("Password already set", e.getMessage());
    }

    @Test
    void firstPasswordGoesToTheSessionPrincipal() throws Exception {
        addUser(2, "newcomer", null);
        MockHttpServletRequest request = request("principal");
        // The id 2L selects newcomer, so the password goes to newcomer and admin stays on its
        // default.
        request.getSession().setAttribute("principalId", 2L);

        assertEquals("newcomer", manager.setPassword(request, STRONG).get().getUserName());
        assertFalse(manager.isPasswordSet(manager.getDefaultUser().get()));
    }
}
