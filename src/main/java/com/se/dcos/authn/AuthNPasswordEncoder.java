/*
 * Spring component that hashes and checks passwords with PBKDF2, delegating to a
 * Pbkdf2PasswordEncoder built after injection. It adds helpers to re-hash with a given hex salt
 * and to pull the salt from a stored hash. Stored values are hex strings with the salt in front.
 */
package com.se.dcos.authn;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.PostConstruct;

import org.springframework.security.crypto.codec.Hex;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.security.crypto.util.EncodingUtils;
import org.springframework.stereotype.Component;

@Component
public class AuthNPasswordEncoder implements PasswordEncoder {
    private static final String SECRET = "PBKDF2_SECRET_PLACEHOLDER";
    private static final int DEFAULT_SALT_LENGTH = 8;

    private PasswordEncoder passwordEncoder;

    /**
     * The delegate exists only after this runs, so calling encode or matches before Spring
     * finishes construction would throw NullPointerException.
     */
    @PostConstruct
    private void onPostConstruct() {
        passwordEncoder = new Pbkdf2PasswordEncoder(SECRET);
    }

    @Override
    public String encode(CharSequence rawPassword) {
        return passwordEncoder.encode(rawPassword);
    }

    public String encode(CharSequence rawPassword, CharSequence encodedSalt) {
        return invokeEncode(rawPassword, Hex.decode(encodedSalt));
    }

    private String invokeEncode(CharSequence rawPassword, byte[] salt) {
        try {
            // Reaches the encoder's non-public salt-taking encode by reflection; any lookup or
            // call failure is rethrown unchecked.
            Method method = Pbkdf2PasswordEncoder.class.getDeclaredMethod("encode", CharSequence.class, byte[].class);
            method.setAccessible(true);
            return String.valueOf(Hex.encode((byte[]) method.invoke(passwordEncoder, rawPassword, salt)));
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        return passwordEncoder.matches(rawPassword, encodedPassword);
    }

    public String extractSalt(String encodedPassword) {
        byte[] digested = Hex.decode(encodedPassword);
        // Returns the first 8 decoded bytes as hex, which are the first 16 characters of the
        // stored string.
        return String.valueOf(Hex.encode(EncodingUtils.subArray(digested, 0, DEFAULT_SALT_LENGTH)));
    }
}
