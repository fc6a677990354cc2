// Stand-in for the shared com.se.common library, written from its callers in this project.
package com.se.common.encryption;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.encrypt.Encryptors;

/**
 * Decodes Base64 settings, and decrypts hex settings made by Encryptors.delux(password, salt).
 */
public class StringEncryptionBean {
    @Value("${encryption.password:}")
    private String password;
    @Value("${encryption.salt:}")
    private String salt;

    public String decodeString(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }

    public String decryptString(String encrypted) {
        return Encryptors.delux(password, salt).decrypt(encrypted);
    }
}
