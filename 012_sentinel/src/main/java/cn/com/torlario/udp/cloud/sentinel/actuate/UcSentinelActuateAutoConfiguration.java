/*
 * Registers the ucsentinel actuator endpoint only when the actuator Health class is on the
 * classpath and the endpoint is available, meaning enabled and exposed.
 */
package cn.com.torlario.udp.cloud.sentinel.actuate;

import org.springframework.boot.actuate.autoconfigure.endpoint.condition.ConditionalOnAvailableEndpoint;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;

@ConditionalOnClass(Health.class)
public class UcSentinelActuateAutoConfiguration {

    @Bean
    @ConditionalOnAvailableEndpoint
    public UcSentinelControllerEndpoint ucSentinelControllerEndpoint() {
        return new UcSentinelControllerEndpoint();
    }
}
