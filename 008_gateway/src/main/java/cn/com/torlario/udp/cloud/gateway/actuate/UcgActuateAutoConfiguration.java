/*
 * Registers UcgControllerEndpoint as a bean only when the actuator Health class is on the
 * classpath and the endpoint is available, that is, enabled and exposed.
 */
package cn.com.torlario.udp.cloud.gateway.actuate;

import org.springframework.boot.actuate.autoconfigure.endpoint.condition.ConditionalOnAvailableEndpoint;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;

@ConditionalOnClass(Health.class)
public class UcgActuateAutoConfiguration {
    @Bean
    @ConditionalOnAvailableEndpoint
    public UcgControllerEndpoint ucgControllerEndpoint() {
        return new UcgControllerEndpoint();
    }
}
