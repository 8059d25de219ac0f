package cn.com.torlario.udp.cloud.lb;

import cn.com.torlario.udp.cloud.lb.ribbon.UcRibbonClientConfiguration;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.netflix.ribbon.RibbonAutoConfiguration;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.annotation.Configuration;

/**
 * @see org.springframework.cloud.netflix.ribbon.RibbonClients
 * @see org.springframework.cloud.netflix.ribbon.RibbonAutoConfiguration
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnBean(SpringClientFactory.class)
@ConditionalOnProperty(name = "udp.cloud.load-balancer-enabled", matchIfMissing = true)
@AutoConfigureAfter(RibbonAutoConfiguration.class)
@RibbonClients(defaultConfiguration = UcRibbonClientConfiguration.class)
public class UcRibbonAutoConfiguration {
}
