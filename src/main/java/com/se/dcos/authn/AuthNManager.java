/*
 * Account contract implemented by AbstractAuthNManager: credential checks, password setting and
 * changing, role queries and new-password validation over a user type T.
 */
package com.se.dcos.authn;

import com.se.common.model.UserRole;
import com.se.common.model.user.User;
import com.se.common.validation.WeakPasswordException;

import java.sql.SQLException;
import java.util.Optional;
import java.util.Set;

public interface AuthNManager<T extends User> {
    boolean isPasswordSet(T user) throws AuthenticationException, SQLException;

    /**
     * AbstractAuthNManager and its session subclass both return an empty result here.
     */
    Optional<T> validate();

    Optional<T> changePassword(String userName, String oldPassword, String newPassword,
                               T principal) throws AuthenticationException, SQLException;

    Optional<T> setPassword(T user, String password) throws AuthenticationException, SQLException;

    /**
     * The shown implementation returns empty on bad credentials rather than throwing.
     */
    Optional<T> authenticate(String userName, String password) throws AuthenticationException, SQLException;

    Optional<T> getDefaultUser() throws SQLException;


    Set<T> getUsersByRole(UserRole role) throws SQLException;

    boolean hasRole(T user, UserRole role);

    void validatePassword(T user, String oldPassword, String newPassword, String newPasswordAgain)
            throws AuthenticationException, SQLException, WeakPasswordException;
}
