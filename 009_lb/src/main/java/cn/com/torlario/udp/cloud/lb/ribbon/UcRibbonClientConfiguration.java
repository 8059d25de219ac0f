/*
 * Supplies the default Ribbon rule for each named client context. The rule is the class configured
 * in properties for that client, or ZoneAvoidanceRule when none is set; it is autowired and then
 * wrapped in a UcWrapRule.
 */
package cn.com.torlario.udp.cloud.lb.ribbon;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.ZoneAvoidanceRule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.cloud.netflix.ribbon.PropertiesFactory;
import org.springframework.cloud.netflix.ribbon.RibbonClientName;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class UcRibbonClientConfiguration {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @RibbonClientName
    private String name = "client";

    @Autowired
    private PropertiesFactory propertiesFactory;

    @Autowired
    private DefaultListableBeanFactory beanFactory;

    @Bean
    public IRule ribbonRule(IClientConfig config) {
        IRule rule = this.propertiesFactory.get(IRule.class, config, this.name);
        if (rule == null) {
            rule = new ZoneAvoidanceRule();
        }
        beanFactory.autowireBean(rule);
        logger.info("[udp-cloud]: iRule {}={}", this.name, rule.getClass().getName());

        // The wrapper is what Ribbon receives; it forwards config initialisation and choose calls
        // to the resolved rule.
        UcWrapRule wrapRule = new UcWrapRule();
        wrapRule.setRule(rule);
        wrapRule.initWithNiwsConfig(config);
        return wrapRule;
    }

}
