// Stand-in for the shared com.se.common library, written from its callers in this project.
package com.se.common.validation;

import java.util.Locale;

public class StrongPasswordValidator {
    private static final int MIN_LENGTH = 8;

    public void validate(String password, Locale locale) throws WeakPasswordException {
        if (password == null || password.length() < MIN_LENGTH) {
            throw new WeakPasswordException(String.format("password must have at least %d characters", MIN_LENGTH));
        }
        if (password.chars().noneMatch(Character::isUpperCase)) {
            throw new WeakPasswordException("password must have an upper-case letter");
        }
        if (password.chars().noneMatch(Character::isLowerCase)) {
            throw new WeakPasswordException("password must have a lower-case letter");
        }
        if (password.chars().noneMatch(Character::isDigit)) {
            throw new WeakPasswordException("password must have a digit");
        }
        if (password.chars().allMatch(Character::isLetterOrDigit)) {
            throw new WeakPasswordException("password must have a special character");
        }
    }
}
