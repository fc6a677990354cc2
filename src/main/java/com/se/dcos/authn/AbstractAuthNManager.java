/*
 * Implements the account side of authentication over an injected user repository and password
 * encoder. authenticate looks the user up case-insensitively, requires isPasswordSet, then matches
 * the raw password against the stored hash. changePassword and validatePassword build on
 * authenticate to check the old password before setPassword hashes and saves the new one.
 * isPasswordSet reloads the user by id and treats the account named admin specially: an admin
 * still holding the hash of the literal admin counts as unset unless the allow-default-password
 * property is true. Role checks read roles through the repository.
 */
package com.se.dcos.authn;

import com.se.common.model.UserRole;
import com.se.common.model.user.User;
import com.se.common.validation.StrongPasswordValidator;
import com.se.common.validation.WeakPasswordException;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public abstract class AbstractAuthNManager<T extends User> implements AuthNManager<T> {
    @Autowired
    private AuthNPasswordEncoder authNPasswordEncoder;
    @Autowired
    protected LockedSessions lockedSessions;
    @Autowired
    protected AuthNUserRepository<T> authNUserRepository;
    @Autowired
    private StrongPasswordValidator strongPasswordValidator;
    /**
     * Defaults to false when the property is absent, so an admin account still on its default
     * password is reported as having no password and cannot authenticate.
     */
    @Value("${authn.allow-default-password:false}")
    private boolean allowDefaultPassword;


    @Override
    public Optional<T> validate() {
        return Optional.empty();
    }

    @Override
    public Optional<T> changePassword(String userName, String oldPassword, String newPassword, T principal) throws AuthenticationException, SQLException {
        // Argument checks come first and throw IllegalArgumentException. Unknown principals or
        // targets are then reported with AuthenticationException after fresh repository lookups,
        // not judged from the caller's in-memory copy.
        if (principal == null) {
            throw new IllegalArgumentException("cannot change password without a principal");
        }
        if (StringUtils.isEmpty(userName)) {
            throw new IllegalArgumentException("cannot change password without a userName");
        }

        // validate if the principal exists
        Optional<T> changer = this.authNUserRepository.findByUserNameIgnoreCase(principal.getUserName());
        if (!changer.isPresent()) {
            throw new AuthenticationException(String.format("user not found = \"%s\"", principal.getUserName()));
        }

        // validate if the user to be changed exists
        Optional<T> user = this.authNUserRepository.findByUserNameIgnoreCase(userName);
        if (!user.isPresent()) {
            throw new AuthenticationException(String.format("user not found = \"%s\"", userName));
        }

        // is the principal admin?
        boolean isAdmin = this.authNUserRepository.getRoles(changer.get()).contains(UserRole.ROLE_ADMIN);

        // is the principal the user?
        if (!isAdmin && !user.get().getId().equals(changer.get().getId())) {
            // Reached when a non-admin names an account whose id differs from its own; an admin
            // may target any existing account.
            throw new AccessDeniedException("cannot modify another account.");
        }

        // validate the login attempt
        Optional<T> authenticated = authenticate(userName, oldPassword);

        // change password
        if (authenticated.isPresent()) {
            // The old password checked above belongs to the target account, so an admin changing
            // another account must still supply that account's current password. A wrong old
            // password yields an empty result rather than an exception.
            return setPassword(user.get(), newPassword);
        }
        return Optional.empty();
    }

    @Override
    public Optional<T> getDefaultUser() throws SQLException {
        // Looks up the literal user name admin without regard to case.
        return this.authNUserRepository.findByUserNameIgnoreCase("admin");
    }

    @Override
    public Optional<T> setPassword(T user, String password) throws SQLException {
        // A null user gets an empty result rather than an exception; otherwise the new hash
        // replaces the stored password and the repository's updated copy is returned.
        if (user == null) {
            return Optional.empty();
        }
        user.setPassword(authNPasswordEncoder.encode(password));
        return authNUserRepository.updateUser(user);
    }

    @Override
    public boolean isPasswordSet(T user) throws AuthenticationException, SQLException {
        // Reloads by id so the check uses the stored hash, not whatever the caller's object
        // carries; throws AuthenticationException if the id no longer exists.
        T entity = getUserEntity(user);

        // admin is a special user!
        if (!entity.getUserName().equals("admin")) {
            // For any other account, any non-empty stored hash counts as set, whatever it matches.
            return StringUtils.isNotEmpty(entity.getPassword());
        }

        // if admin still uses the default password, return the configured value
        if (StringUtils.isNotEmpty(entity.getPassword())
                && authNPasswordEncoder.matches("admin", entity.getPassword())) {
            // Example: admin's hash matches the raw string admin. With the property false this
            // returns false, so authenticate rejects even the correct default password, and the
            // session manager's setPassword may set a new one.
            return allowDefaultPassword;
        }

        // An admin with an empty stored password also reaches here and is reported as set.
        return true;
    }

    @Override
    public Optional<T> authenticate(String userName, String password) throws SQLException {
        T authenticatedUser = null;
        // A null name or password, an unknown user, an unset password and a wrong password all
        // give the same empty result, so callers cannot tell them apart.
        if (userName != null && password != null) {
            Optional<T> user = authNUserRepository.findByUserNameIgnoreCase(userName);
            if (user.isPresent()) {
                // isPasswordSet reloads the user by id, which adds a second repository lookup and
                // can throw AuthenticationException if the row has gone in between.
                if (isPasswordSet(user.get())) {
                    if (authNPasswordEncoder.matches(password, user.get().getPassword())) {
                        authenticatedUser = user.get();
                    }
                }
            }
        }

        return Optional.ofNullable(authenticatedUser);
    }

    @Override
    public void validatePassword(T user, String oldPassword, String newPassword, String newPasswordAgain)
            throws AuthenticationException, SQLException, WeakPasswordException {
        // if the old password is provided, validate it
        if (oldPassword != null) {
            // A null old password skips this check entirely; a wrong one throws rather than
            // returning empty.
            Optional<T> authenticated = authenticate(user.getUserName(), oldPassword);
            if (!authenticated.isPresent()) {
                throw new AuthenticationException("failed to authenticate with old password");
            }
        }

        // newPassword must be non-null here. The match check runs before the strength policy, so a
        // mismatch is reported even for a weak password.
        if (!newPassword.equals(newPasswordAgain)) {
            throw new AuthenticationException("passwords do not match");
        }
        // validate the password with strong password policy
        strongPasswordValidator.validate(newPassword, Locale.getDefault());
    }

    private T getUserEntity(T user) throws AuthenticationException, SQLException {
        Optional<T> entity = this.authNUserRepository.findById(user.getId());
        if (!entity.isPresent()) {
            throw new AuthenticationException("user no longer exists");
        }
        return entity.get();
    }

    @Override
    public Set<T> getUsersByRole(UserRole role) throws SQLException {
        return authNUserRepository.findAllByRole(role);
    }

    @Override
    public boolean hasRole(T user, UserRole role) {
        return authNUserRepository.getRoles(user).contains(role);
    }

}
