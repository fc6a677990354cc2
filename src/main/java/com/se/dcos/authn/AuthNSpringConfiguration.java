/*
 * Active only under the authn profile. It scans this package for components such as the password
 * encoder, binds DataSourceProperties, and supplies the password-strength validator and
 * string-encryption beans for injection.
 */
package com.se.dcos.authn;

import com.se.common.encryption.StringEncryptionBean;
import com.se.common.validation.StrongPasswordValidator;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@ComponentScan
@EnableConfigurationProperties(DataSourceProperties.class)
@Profile(AuthnProfile.AUTHN)
public class AuthNSpringConfiguration {

    @Bean
    public StrongPasswordValidator strongPasswordValidator() {
        return new StrongPasswordValidator();
    }

    @Bean
    public StringEncryptionBean stringEncryptionBean() {
        return new StringEncryptionBean();
    }
}
