// Stand-in for the shared com.se.common library, written from its callers in this project.
package com.se.common.validation;

public class WeakPasswordException extends Exception {
    public WeakPasswordException(String message) {
        super(message);
    }
}
