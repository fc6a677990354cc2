/*
 * Unchecked base for login failures, so the throws clauses elsewhere are not enforced.
 */
package com.se.dcos.authn;

public class AuthenticationException extends RuntimeException {
    public AuthenticationException() {
        super("authentication failed");
    }

    public AuthenticationException(String message) {
        super(message);
    }
}
