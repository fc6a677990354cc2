/*
 * Storage contract for user accounts used by the managers: lookups by name, id and role, updates
 * that return the stored copy, and role retrieval. Name lookups ignore case.
 */
package com.se.dcos.authn;

import com.se.common.model.UserRole;
import com.se.common.model.user.User;

import java.sql.SQLException;
import java.util.Optional;
import java.util.Set;

public interface AuthNUserRepository<T extends User> {
    Optional<T> updateUser(T user) throws SQLException;

    Optional<T> findByUserNameIgnoreCase(String userName) throws SQLException;

    Optional<T> findById(long userId) throws SQLException;

    Set<T> findAllByRole(UserRole role) throws SQLException;

    Optional<T> getDefaultUser() throws SQLException;

    void setDefaultAdminPasswordResetFlag() throws SQLException;

    Set<T> getAllUsers() throws SQLException;

    Set<UserRole> getRoles(T user);
}
