/*
 * Session-aware extension of AuthNManager whose hook methods do nothing by default.
 * AbstractAuthNSessionManager calls sessionDestroyed, sessionCreated and userAuthenticated during
 * login, so implementations can track sessions.
 */
package com.se.dcos.authn;

import com.se.common.model.user.User;
import com.se.common.validation.WeakPasswordException;

import java.sql.SQLException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public interface AuthNSessionManager<T extends User> extends AuthNManager<T> {
    Optional<T> setPassword(HttpServletRequest request, String newPassword)
            throws AuthenticationException, SQLException;

    @Override
    Optional<T> authenticate(String userName, String password) throws AuthenticationException, SQLException;

    Optional<T> authenticate(HttpServletRequest request, String authorizationHeader)
            throws AuthenticationException, SQLException;

    @Override
    Optional<T> getDefaultUser() throws SQLException;

    @Override
    void validatePassword(T user, String oldPassword, String newPassword, String newPasswordAgain)
            throws AuthenticationException, SQLException, WeakPasswordException;

    default void sessionDestroyed(HttpSession session) {
    }

    default void sessionCreated(HttpSession session) {
    }

    /**
     * encodedPassword is the Base64 of the raw password's UTF-8 bytes, as passed by
     * AbstractAuthNSessionManager.
     */
    default void userAuthenticated(HttpSession session, T user, String encodedPassword) {
    }

    default void logoff(HttpSession session) {
    }
}
