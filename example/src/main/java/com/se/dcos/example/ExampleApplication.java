/*
 * Boots a Spring web application that pulls in the authentication library's configuration and
 * exposes two endpoints backed by its own session manager. GET /login hands the request and its
 * optional Authorization header to the manager and answers with the user name. POST /password
 * sends the raw body as the new password. Any call that yields no user ends in an
 * AuthenticationException, which the handler below turns into a 401. On login the manager stores
 * the user's id in the session, so a later password request in that session is aimed at that user.
 */
package com.se.dcos.example;

import com.se.common.model.user.User;
import com.se.dcos.authn.AbstractAuthNSessionManager;
import com.se.dcos.authn.AuthNSpringConfiguration;
import com.se.dcos.authn.AuthenticationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * A host web application: it hands in its session manager and logs users in over HTTP Basic.
 */
@SpringBootApplication
@Import(AuthNSpringConfiguration.class)
@RestController
public class ExampleApplication {
    /**
     * Spring fills this with the nested SessionManager component declared at the end of this
     * class.
     */
    @Autowired
    private SessionManager sessionManager;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/login")
    public String login(HttpServletRequest request,
                        @RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization)
            throws SQLException {
        // A missing header, or one in a scheme other than Basic, gives an empty result rather than
        // an exception, so it also ends as a 401.
        return sessionManager.authenticate(request, authorization).map(User::getUserName)
                .orElseThrow(AuthenticationException::new);
    }

    @PostMapping("/password")
    public String password(HttpServletRequest request) throws IOException, SQLException {
        // the raw body, as a form body would be taken apart into parameters
        String newPassword = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
        // Empty means no user took the password; if the password is already set, the manager
        // throws instead, with the message "Password already set".
        return sessionManager.setPassword(request, newPassword).map(User::getUserName)
                .orElseThrow(AuthenticationException::new);
    }

    @ExceptionHandler(AuthenticationException.class)
    public ResponseEntity<String> unauthorized(AuthenticationException e) {
        // Spring matches handlers by exception type, so subclasses of AuthenticationException also
        // land here.
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(e.getMessage());
    }

    @Component
    static class SessionManager extends AbstractAuthNSessionManager<User> {
        @Override
        public void userAuthenticated(HttpSession session, User user, String encodedPassword) {
            // The key must stay principalId: setPassword(request, ...) reads it to pick the user,
            // as AuthNSessionManagerTest shows with the value 2L.
            session.setAttribute("principalId", user.getId());
        }
    }
}
