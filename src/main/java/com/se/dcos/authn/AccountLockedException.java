/*
 * Authentication failure thrown once LockedSessions reports too many failed attempts for an
 * address and user.
 */
package com.se.dcos.authn;

public class AccountLockedException extends AuthenticationException {
    public AccountLockedException() {
        super("account locked");
    }

    public AccountLockedException(String message) {
        super(message);
    }
}
