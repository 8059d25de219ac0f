/*
 * Registers the ucloadbalancer actuator endpoint bean, but only when the actuator Health class is
 * on the classpath and that endpoint is both enabled and exposed; its dependencies arrive by field
 * injection.
 */
package cn.com.torlario.udp.cloud.lb.actuate;

import org.springframework.boot.actuate.autoconfigure.endpoint.condition.ConditionalOnAvailableEndpoint;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;

@ConditionalOnClass(Health.class)
public class UcLoadBalancerActuateAutoConfiguration {

    /**
     * 负载均衡器查看
     */
    @Bean
    @ConditionalOnAvailableEndpoint
    public UcLoadBalancerControllerEndpoint ucLoadBalancerControllerEndpoint() {
        return new UcLoadBalancerControllerEndpoint();
    }

}
