/*
 * Contributes one UcSentinelPropertySourceLocator bean, built with its no-argument constructor.
 * The configuration holds no state and needs no other beans.
 */
package cn.com.torlario.udp.cloud.sentinel;

import cn.com.torlario.udp.cloud.sentinel.locator.UcSentinelPropertySourceLocator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class UcSentinelConfigBootstrapConfiguration {
    @Bean
    public UcSentinelPropertySourceLocator ucPropertySourceLocator() {
        return new UcSentinelPropertySourceLocator();
    }
}
