// Stand-in for the shared com.se.common library, written from its callers in this project.
package com.se.common.model;

public enum UserRole {
    ROLE_ADMIN
}
