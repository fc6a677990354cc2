// Stand-in for the shared com.se.common library, written from its callers in this project.
package com.se.common.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class HttpBasicAuth {
    private static final String BASIC = "Basic ";

    private HttpBasicAuth() {
    }

    /**
     * Gives {user, password} of a Basic authorization header, or null when there is none.
     */
    public static String[] decode(String authorizationHeader) {
        if (authorizationHeader == null || !authorizationHeader.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorizationHeader.substring(BASIC.length()).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        return colon < 0 ? null : new String[]{credentials.substring(0, colon), credentials.substring(colon + 1)};
    }
}
