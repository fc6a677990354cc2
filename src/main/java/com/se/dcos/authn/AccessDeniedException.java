/*
 * Authentication failure for a refused request, defaulting to the message access denied.
 */
package com.se.dcos.authn;

public class AccessDeniedException extends AuthenticationException {
    public AccessDeniedException() {
        super("access denied");
    }

    public AccessDeniedException(String message) {
        super(message);
    }
}
