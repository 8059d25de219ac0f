/*
 * Registers the default BindingChannelFactory and turns on binding of MessageTaskProperties from
 * configuration.
 */
package cn.com.torlario.udp.cloud.message.config;

import cn.com.torlario.udp.cloud.message.channel.factory.BindingChannelFactory;
import cn.com.torlario.udp.cloud.message.config.memory.MessageTaskProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

@EnableConfigurationProperties(MessageTaskProperties.class)
public class BindingConfiguration {
    private static final Logger log = LoggerFactory.getLogger(BindingConfiguration.class);

    /**
     * Conditional on a missing bean, so an application-defined BindingChannelFactory replaces this
     * one; Spring then manages its lifecycle and context injection.
     */
    @Bean
    @ConditionalOnMissingBean
    public BindingChannelFactory bindingChannelFactory() {
        log.debug("Init Bind Handler Factory.");
        return new BindingChannelFactory();
    }


}
