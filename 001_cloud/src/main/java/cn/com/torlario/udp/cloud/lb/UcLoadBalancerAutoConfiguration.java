/*
 * Registers load-balancer support unless udp.cloud.loadbalancer.enabled is set to false, binding
 * UcLoadBalancerProperties and making UcLoadBalancerClientConfiguration the default configuration
 * of every load-balancer client context. It creates the refresh handler bean and also keeps it in
 * a field, so that environment change events delivered to this class can be passed on to it.
 * Forwarding happens only when this class built the handler itself; if another bean of that type
 * exists, the factory method does not run and the field stays null.
 */
package cn.com.torlario.udp.cloud.lb;

import cn.com.torlario.udp.cloud.lb.loadbalancer.UcLoadBalancerClientConfiguration;
import cn.com.torlario.udp.cloud.lb.loadbalancer.UcLoadbalancerRefreshEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.loadbalancer.reactive.LoadBalancerBeanPostProcessorAutoConfiguration;
import org.springframework.cloud.client.loadbalancer.reactive.ReactorLoadBalancerClientAutoConfiguration;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClients;
import org.springframework.cloud.loadbalancer.config.LoadBalancerAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;

/**
 * Ordered before Spring Cloud's load-balancer auto-configurations so the beans and the client
 * specification declared here are in place when those are processed.
 */
@AutoConfigureBefore({ReactorLoadBalancerClientAutoConfiguration.class,
		LoadBalancerBeanPostProcessorAutoConfiguration.class, LoadBalancerAutoConfiguration.class})
@ConditionalOnProperty(name = "udp.cloud.loadbalancer.enabled", matchIfMissing = true)
@EnableConfigurationProperties(UcLoadBalancerProperties.class)
@LoadBalancerClients(defaultConfiguration = UcLoadBalancerClientConfiguration.class)
public class UcLoadBalancerAutoConfiguration {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    // Set only by the bean method below and read by the event listener, linking the two.
    private UcLoadbalancerRefreshEventHandler ucLoadbalancerRefreshEventHandler;

    @Bean
    @ConditionalOnMissingBean
    public UcLoadbalancerRefreshEventHandler ucLoadbalancerRefreshEventHandler(){
        ucLoadbalancerRefreshEventHandler=new UcLoadbalancerRefreshEventHandler();
        logger.info("[udp-cloud]: register UcLoadbalancerRefreshEventHandler");
        return ucLoadbalancerRefreshEventHandler;
    }

    @EventListener(classes = EnvironmentChangeEvent.class)
    public void handleLoadBalancerRefreshEvent(EnvironmentChangeEvent event) {
        // Null until the handler bean has been created by this class, so early or unowned events
        // are ignored.
        if (ucLoadbalancerRefreshEventHandler != null) {
            ucLoadbalancerRefreshEventHandler.exec(event);
        }
    }

}
