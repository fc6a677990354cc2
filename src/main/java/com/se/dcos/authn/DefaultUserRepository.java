/*
 * Reads and updates users kept in PostgreSQL tables, through the connection pool inherited from
 * PostgreSQLDataSource. The pool is configured once at startup from Spring data-source properties,
 * with the username decoded and the password decrypted. updateUser, getAllUsers and the lookups
 * through selectUser first check isAuthNInitialized and return empty results when setup did not
 * succeed. User objects are built from BASE_USER rows by createFromResultSet, which runs a second
 * query per user for locale settings. Every call opens and closes its own connection.
 */
package com.se.dcos.authn;

import com.se.common.dbcp.PostgreSQLDataSource;
import com.se.common.encryption.StringEncryptionBean;
import com.se.common.model.UserRole;
import com.se.common.model.base.AppMetaDataEnum;
import com.se.common.model.user.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.stereotype.Component;

@Component
public class DefaultUserRepository<T extends User> extends PostgreSQLDataSource implements AuthNUserRepository<T>, AuthNDataSource {
    private static final Logger logger = LoggerFactory.getLogger(DefaultUserRepository.class);

    @Autowired
    private DataSourceProperties dataSourceProperties;
    @Autowired
    private StringEncryptionBean encryptionBean;

    /**
     * Set only by initializeDataSource and false until it succeeds; the guarded methods read it to
     * return empty results instead of opening connections.
     */
    private boolean isAuthNInitialized;

    @PostConstruct
    public void onPostConstruct() {
        // A null or empty URL skips setup entirely, so the flag stays false and guarded queries
        // just log a warning.
        if (StringUtils.isNotEmpty(dataSourceProperties.getUrl())) {
            initializeDataSource();
        } else {
            logger.warn("DataSource configuration not available");
        }
    }

    @Override
    public boolean isDataSourceInitialized() {
        return isAuthNInitialized;
    }

    @Override
    public boolean initializeDataSource() {
        try {
            setDriverClassName(dataSourceProperties.getDriverClassName());
            setUrl(dataSourceProperties.getUrl());
            // Any failure while decoding the username or decrypting the password is caught below
            // like any other setup error.
            setUsername(encryptionBean.decodeString(dataSourceProperties.getUsername()));
            setPassword(encryptionBean.decryptString(dataSourceProperties.getPassword()));
            isAuthNInitialized = true;
        } catch (Throwable e) {
            logger.warn("failed to initialize AuthNRepository {}", e.getMessage());
            isAuthNInitialized = false;
        }

        return isAuthNInitialized;
    }

    @Override
    public Optional<T> updateUser(T user) throws SQLException {
        if (!isAuthNInitialized) {
            logger.warn("AuthN repository is not available");
            return Optional.empty();
        }

        try (Connection con = getConnection()) {
            // Auto-commit is off so the change is committed only when exactly one row matched;
            // zero or several rows raise SQLException, and auto-commit is restored only on
            // success.
            con.setAutoCommit(false);
            String sql = "UPDATE BASE_USER SET PASSWORD = ? WHERE ID = ?";
            try (PreparedStatement preparedStatement = con.prepareStatement(sql)) {
                preparedStatement.setString(1, user.getPassword());
                preparedStatement.setLong(2, user.getId());
                final int updated = preparedStatement.executeUpdate();
                if (updated == 1) {
                    con.commit();
                    con.setAutoCommit(true);
                } else {
                    throw new SQLException("user update failed");
                }
            }
        }

        // Re-reads the row, so the caller gets the stored state with locale properties rather than
        // the object it passed in.
        return findById(user.getId());
    }

    @Override
    public Optional<T> findByUserNameIgnoreCase(String userName) throws SQLException {
        // Both sides are upper-cased, so 'Admin' and 'ADMIN' find the same row; a null userName
        // throws NullPointerException here.
        return selectUser("WHERE UPPER(USERNAME) = ?", userName.toUpperCase());
    }

    @Override
    public Optional<T> findById(long id) throws SQLException {
        // The long id is formatted into the clause as a number, so no parameters are bound.
        return selectUser(String.format("WHERE ID=%d", id));
    }

    @Override
    public Optional<T> getDefaultUser() throws SQLException {
        // The default user is the row named admin, matched regardless of case.
        return findByUserNameIgnoreCase("admin");
    }

    @Override
    public Set<T> getAllUsers() throws SQLException {
        // Returned empty, never null, when the repository is uninitialized.
        final Set<T> results = new HashSet<>();
        if (!isAuthNInitialized) {
            logger.warn("AuthN repository is not available");
            return results;
        }

        try (Connection con = getConnection()) {
            try (Statement statement = con.createStatement()) {
                String sql = "SELECT ID, USERNAME, PASSWORD from BASE_USER";
                ResultSet rs = statement.executeQuery(sql);
                while (rs.next()) {
                    // Each row costs one extra locale query through createFromResultSet.
                    results.add(createFromResultSet(rs));
                }
            }
        }

        return results;
    }

    @Override
    public Set<UserRole> getRoles(T user) {
        // The EnumSet keeps roles unique and in enum order; a stored ELEMENT that matches no
        // UserRole constant makes valueOf throw IllegalArgumentException.
        Set<UserRole> roles = EnumSet.noneOf(UserRole.class);

        try (Connection con = getConnection()) {
            String sql = "SELECT ELEMENT FROM DCOS_USER_ROLES WHERE DCOS_USER_ID = ?;";
            try (PreparedStatement preparedStatement = con.prepareStatement(sql)) {
                preparedStatement.setLong(1, user.getId());
                ResultSet rs = preparedStatement.executeQuery();
                while (rs.next()) {
                    roles.add(UserRole.valueOf(rs.getString("ELEMENT")));
                }
            }
        } catch (SQLException e) {
            // SQL failures are wrapped unchecked because this method declares no checked
            // exception.
            throw new RuntimeException(e);
        }

        return roles;
    }

    /**
     * Appends the clause to a SELECT on BASE_USER and returns only the first matching row; no
     * match or an uninitialized repository gives an empty Optional.
     */
    private Optional<T> selectUser(String whereClause, Object... parameters) throws SQLException {
        if (!isAuthNInitialized) {
            logger.warn("AuthN repository is not available");
            return Optional.empty();
        }

        try (Connection con = getConnection()) {
            String sql = String.format("SELECT ID, USERNAME, PASSWORD from BASE_USER %s", whereClause);
            try (PreparedStatement preparedStatement = con.prepareStatement(sql)) {
                // parameters are bound to the placeholders of whereClause, in order
                for (int i = 0; i < parameters.length; i++) {
                    preparedStatement.setObject(i + 1, parameters[i]);
                }
                ResultSet rs = preparedStatement.executeQuery();
                if (rs.next()) {
                    return Optional.of(createFromResultSet(rs));
                }
            }
        }

        return Optional.empty();
    }

    /**
     * The object is always a plain User and the cast to T is unchecked, whatever T is.
     */
    private T createFromResultSet(ResultSet rs) throws SQLException {
        final User user = new User();
        user.setId(rs.getLong("ID"));
        user.setUserName(rs.getString("USERNAME"));
        user.setPassword(rs.getString("PASSWORD"));
        selectLocaleProperties(user);
        return (T) user;
    }

    @Override
    public Set<T> findAllByRole(UserRole role) throws SQLException {
        final Set<T> users = new HashSet<>();
        String sql = "SELECT U.ID, U.USERNAME, U.PASSWORD from BASE_USER U " +
                "join DCOS_USER_ROLES R on U.id=R.dcos_user_id where R.element = ?";
        try (Connection con = getConnection()) {
            try (PreparedStatement preparedStatement = con.prepareStatement(sql)) {
                preparedStatement.setString(1, role.name());
                ResultSet resultSet = preparedStatement.executeQuery();
                while (resultSet.next()) {
                    // Rows here are built without the locale lookup, so these users carry no
                    // LOCALE or MESSAGE_FORMAT properties.
                    User user = new User();
                    user.setId(resultSet.getLong("ID"));
                    user.setUserName(resultSet.getString("USERNAME"));
                    user.setPassword(resultSet.getString("PASSWORD"));
                    users.add((T) user);
                }
            }
        }

        return users;
    }

    /**
     * Records that the default admin password has to be reset, unless already recorded.
     */
    @Override
    public void setDefaultAdminPasswordResetFlag() throws SQLException {
        // The new id is the current highest id plus one, computed inside the INSERT. For example,
        // a highest id of 7 gives 8, and an empty table gives 1.
        String nextIdQuery = "SELECT COALESCE(MAX(id), 0) + 1 FROM APP_METADATA";
        // The existence check keeps repeated calls from inserting a second flag row; the check and
        // the insert use separate connections.
        if (!isDefaultAdminResetFlagSet()) {
            String sql = String.format("INSERT INTO APP_METADATA (id, name, value) VALUES ((%s), '%s', 'true')",
                    nextIdQuery,
                    AppMetaDataEnum.ADMIN_PASSWORD_RESET.name());

            try (Connection con = getConnection()) {
                try (Statement statement = con.createStatement()) {
                    statement.execute(sql);
                }
            }
        }
    }

    /**
     * True when at least one APP_METADATA row has the reset flag's name; its value column is not
     * examined.
     */
    private boolean isDefaultAdminResetFlagSet() throws SQLException {
        try (Connection con = getConnection()) {
            try (Statement statement = con.createStatement()) {
                String sql = String.format("SELECT ID FROM APP_METADATA WHERE name='%s'",
                        AppMetaDataEnum.ADMIN_PASSWORD_RESET.name());
                ResultSet rs = statement.executeQuery(sql);
                return rs.next();
            }
        }
    }

    /**
     * Matches LOCALE_SETTINGS by the user's own id and uses only the first joined row; with no row
     * the user's properties are left unchanged.
     */
    private void selectLocaleProperties(User user) throws SQLException {
        try (Connection con = getConnection()) {
            try (Statement statement = con.createStatement()) {
                String sql = String.format("SELECT s.LOCALE LOCALE, m.ELEMENT MESSAGE_FORMAT from LOCALE_SETTINGS s " +
                                "JOIN LOCALE_SETTINGS_MESSAGEFORMAT m ON s.ID = m.LOCALE_SETTINGS_ID WHERE s.ID = %d",
                        user.getId());
                ResultSet rs = statement.executeQuery(sql);
                if (rs.next()) {
                    user.getProperties().put("LOCALE", rs.getString("LOCALE"));
                    user.getProperties().put("MESSAGE_FORMAT", rs.getString("MESSAGE_FORMAT"));
                }
            }
        }
    }
}
