package cn.com.torlario.udp.cloud.gateway.configuration;

import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>Title: PropertiesConfiguration</p>
 * <p>Description: 配置</p>
 */
@Configuration
public class PropertiesConfiguration {

    @Bean
    public StringEncryptor yuspStringEncryptor() {
        return getStringEncryptor();
    }

    /**
     * This is static so code outside the Spring context can get an encryptor with the same
     * password as the bean, the system property jasypt.encryptor.password (default CHANGE_ME).
     * Each call builds a new instance.
     */
    public static StringEncryptor getStringEncryptor() {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(System.getProperty("jasypt.encryptor.password", "CHANGE_ME"));
        return encryptor;
    }

}
