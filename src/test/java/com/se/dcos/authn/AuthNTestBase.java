/*
 * Shared setup for the authentication tests. It boots only the library configuration plus a
 * recording host session manager under the authn profile. Before each test it drops the tables and
 * reloads authn-schema.sql, so every test starts from the seeded state. Tests add users with
 * addUser, build mock requests with request and Basic header values with basic, and assert on the
 * manager's recorded events.
 */
package com.se.dcos.authn;

import com.se.common.model.user.User;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ActiveProfiles;

/**
 * Joins the library as a host does, against a fresh schema for each test.
 */
@SpringBootTest(classes = {AuthNSpringConfiguration.class, AuthNTestBase.HostSessionManager.class})
@ActiveProfiles(AuthnProfile.AUTHN)
abstract class AuthNTestBase {
    // Meets every rule of the password validator: 11 characters, with upper case, lower case, a
    // digit and a special character.
    static final String STRONG = "S3cret!pass";

    @Autowired
    HostSessionManager manager;
    @Autowired
    DefaultUserRepository<User> repository;
    @Autowired
    AuthNPasswordEncoder encoder;
    // Built over the repository, which serves as its DataSource, so raw SQL here reaches the same
    // database the library reads.
    JdbcTemplate jdbc;

    @BeforeEach
    void loadSchema() {
        jdbc = new JdbcTemplate(repository);
        // Dropping first means the reload always starts from empty tables, whatever an earlier
        // test left behind.
        jdbc.execute("DROP TABLE IF EXISTS BASE_USER, DCOS_USER_ROLES, LOCALE_SETTINGS, "
                + "LOCALE_SETTINGS_MESSAGEFORMAT, APP_METADATA");
        new ResourceDatabasePopulator(new ClassPathResource("authn-schema.sql")).execute(repository);
        // The manager bean outlives a single test in the Spring context, so its event list has to
        // be emptied here too.
        manager.events.clear();
    }

    User addUser(long id, String userName, String password) throws SQLException {
        jdbc.update("INSERT INTO BASE_USER (ID, USERNAME, PASSWORD) VALUES (?, ?, ?)",
                id, userName, password == null ? null : encoder.encode(password));
        return repository.findById(id).get();
    }

    static MockHttpServletRequest request(String remoteAddress) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr(remoteAddress);
        return request;
    }

    static String basic(String userName, String password) {
        // Joins the name and password with a colon and Base64-encodes the UTF-8 bytes, giving the
        // value of an HTTP Basic Authorization header.
        return "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    // Records each callback as a line of text so tests can assert which session events fired and
    // in what order.
    static class HostSessionManager extends AbstractAuthNSessionManager<User> {
        final List<String> events = new ArrayList<>();

        @Override
        public void sessionDestroyed(HttpSession session) {
            events.add("destroyed " + session.getId());
        }

        @Override
        public void sessionCreated(HttpSession session) {
            events.add("created " + session.getId());
        }

        @Override
        public void userAuthenticated(HttpSession session, User user, String encodedPassword) {
            events.add("authenticated " + user.getUserName() + " in " + session.getId());
        }
    }
}
