// Stand-in for the shared com.se.common library, written from its callers in this project.
package com.se.common.model.user;

import java.util.HashMap;
import java.util.Map;

public class User {
    private Long id;
    private String userName;
    private String password;
    private final Map<String, String> properties = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
