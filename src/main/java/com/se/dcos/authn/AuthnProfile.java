/*
 * Profile name that activates AuthNSpringConfiguration and its scanned components.
 */
package com.se.dcos.authn;

public interface AuthnProfile {
    String AUTHN = "authn";
}
