/*
 * Adds HTTP session handling on top of the account checks. Basic credentials or a first-time
 * password are authenticated through the inherited authenticate. On success any existing session
 * is replaced with a fresh one, and the hooks sessionDestroyed, sessionCreated and
 * userAuthenticated run. Failures are counted per remote address and user name in LockedSessions
 * and always end in an exception, which is AccountLockedException once the limit is reached.
 */
package com.se.dcos.authn;

import com.se.common.http.HttpBasicAuth;
import com.se.common.model.user.User;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractAuthNSessionManager<T extends User> extends AbstractAuthNManager<T> implements AuthNSessionManager<T> {
    private static final Logger logger = LoggerFactory.getLogger(AbstractAuthNSessionManager.class);
    /**
     * These private fields hide the inherited protected ones of the same name: code in this class
     * uses these, while code in the parent uses its own.
     */
    @Autowired
    private LockedSessions lockedSessions;
    @Autowired
    private AuthNUserRepository<T> authNUserRepository;


    @Override
    public Optional<T> validate() {
        return Optional.empty();
    }

    @Override
    public Optional<T> setPassword(HttpServletRequest request, String newPassword) throws AuthenticationException, SQLException {
        // The session attribute principalId must hold a Long or the cast fails. When it is absent
        // the default user becomes the target. getSession creates a session if none exists.
        Long id = (Long) request.getSession().getAttribute("principalId");

        Optional<T> user = id == null ? getDefaultUser() : this.authNUserRepository.findById(id);

        if (user.isPresent()) {
            // Refuses to overwrite an existing password, so this path only serves accounts that
            // isPasswordSet reports as unset, such as admin still on its default.
            if (isPasswordSet(user.get())) {
                throw new AuthenticationException("Password already set");
            }

            user = setPassword(user.get(), newPassword);

            // only when password is set and saved, we attempt to authenticate
            if (user.isPresent()) {
                logger.info("password is set, authenticating...");
                // Logs the user straight in with the new password, which establishes a session and
                // resets the failure count.
                return authenticate(request, user.get().getUserName(), newPassword);
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<T> authenticate(HttpServletRequest request, String authorizationHeader) throws AuthenticationException, SQLException {
        String[] decoded = HttpBasicAuth.decode(authorizationHeader);
        // A missing or malformed header returns empty without counting a failed attempt.
        if (decoded == null || decoded.length != 2) {
            logger.debug("no authorization header");
            return Optional.empty();
        }
        return authenticate(request, decoded[0], decoded[1]);
    }

    protected Optional<T> authenticate(HttpServletRequest request, String userName, String password) throws AuthenticationException, SQLException {
        Optional<T> user = authenticate(userName, password);
        // on successful user authentication, create a session and return the user
        if (user.isPresent()) {
            HttpSession session = establishSession(request);
            //reset cached failed login count
            this.lockedSessions.resetFailedLoginAttemptCount(request.getRemoteAddr(), user.get().getUserName());

            // The hook receives the password as Base64 of its UTF-8 bytes, which is reversible
            // encoding, not a hash.
            userAuthenticated(session, user.get(), Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)));
        } else {
            // The failure is recorded before the limit check, so the attempt that reaches the
            // maximum itself throws AccountLockedException. This method never returns an empty
            // result.
            this.lockedSessions.recordFailedLoginAttempt(request.getRemoteAddr(), userName);
            if (this.lockedSessions.isMaxLoginAttempt(request.getRemoteAddr(), userName)) {
                throw new AccountLockedException();
            } else {
                throw new AccessDeniedException();
            }
        }
        return user;
    }

    private HttpSession establishSession(HttpServletRequest request) {
        HttpSession session = request.getSession();
        // A session that already existed is invalidated first, so the next getSession call returns
        // a new one with a new id. A brand-new session is kept, and sessionCreated is not called
        // for it.
        if (!session.isNew()) {
            // an existing session is invalidated and replaced by a new one
            logger.info("invalidating old session {}", session.getId());
            session.invalidate();
            sessionDestroyed(session);
            session = request.getSession();
            sessionCreated(session);
        }

        logger.info("created new session {}", session.getId());
        return session;
    }
}
