/*
 * Wires the multi-broker RabbitMQ messaging. It binds the broker and extended binding properties
 * and supplies overridable defaults for the connection factory creator and the channel helper. It
 * then builds the binder from those beans plus any container customizer and connection factory
 * listeners. The configured broker names feed both the channel helper and the binder, and binder
 * creation fails fast when none are configured. A health indicator is added only when actuator is
 * on the classpath.
 */
package cn.com.torlario.udp.cloud.message.broker.config;

import cn.com.torlario.udp.cloud.message.broker.ConnectionFactoryListener;
import cn.com.torlario.udp.cloud.message.broker.RabbitBrokersChannelHelper;
import cn.com.torlario.udp.cloud.message.broker.RabbitConnectionFactoryCreator;
import cn.com.torlario.udp.cloud.message.broker.binder.RabbitBrokersBinder;
import cn.com.torlario.udp.cloud.message.broker.health.RabbitBrokersHealthIndicator;
import cn.com.torlario.udp.cloud.message.broker.impl.CachingRabbitConnectionFactoryCreator;
import cn.com.torlario.udp.cloud.message.broker.impl.DefaultRabbitBrokersChannelHelper;
import cn.com.torlario.udp.cloud.message.channel.factory.ChannelFactory;
import cn.com.torlario.udp.cloud.message.exception.MessageException;
import cn.com.torlario.yusp.commons.util.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.amqp.rabbit.listener.AbstractMessageListenerContainer;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.binder.rabbit.properties.RabbitExtendedBindingProperties;
import org.springframework.cloud.stream.config.ListenerContainerCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 多Broker自动配置
 *
 */
@Import(RabbitBrokersServiceAutoConfiguration.RabbitBrokersHealthIndicatorConfiguration.class)
@EnableConfigurationProperties({RabbitBrokersProperties.class, RabbitExtendedBindingProperties.class})
public class RabbitBrokersServiceAutoConfiguration {

    /**
     * 创建默认的ConnectionFactoryCreator,如果用户未主动覆盖则使用此实现,用于缓存ConnectionFactory
     *
     * @return bean
     */
    @Bean
    @ConditionalOnMissingBean
    public RabbitConnectionFactoryCreator rabbitConnectionFactoryCreator() {
        // Used only when no other RabbitConnectionFactoryCreator bean exists, so an application
        // can supply its own creator without excluding this configuration.
        return new CachingRabbitConnectionFactoryCreator();
    }

    /**
     * 创建默认的RabbitBrokersChannelHelper,用于管理多broker的input/output Channel
     *
     * @param rabbitBrokersProperties broker配置信息
     * @param channelFactory          channel构造工厂
     * @return bean
     */
    @Bean
    @ConditionalOnMissingBean
    public RabbitBrokersChannelHelper defaultRabbitBrokersChannelHelper(
            RabbitBrokersProperties rabbitBrokersProperties, ChannelFactory channelFactory) {
        // The helper receives the configured broker names as a set. The order in which it copies
        // them decides which index each broker gets when outgoing messages are hashed across
        // brokers.
        return new DefaultRabbitBrokersChannelHelper(rabbitBrokersProperties.getBrokers().keySet(), channelFactory);
    }

    /**
     * 多broker的binder,适配自动配置扫描
     *
     * @param rabbitBrokersProperties        配置信息
     * @param extendedBindingProperties      配置信息
     * @param listenerContainerCustomizer    listener style customizer
     * @param rabbitBrokersChannelHelper     mutl brokers channel helper
     * @param rabbitConnectionFactoryCreator 多broker connection factory creator
     * @param listenerProviders              listener appy
     * @return rabbit multi brokers binder.
     */
    @Bean
    public RabbitBrokersBinder rabbitBrokersBinder(
            RabbitBrokersProperties rabbitBrokersProperties, RabbitExtendedBindingProperties extendedBindingProperties,
            ObjectProvider<ListenerContainerCustomizer<AbstractMessageListenerContainer>> listenerContainerCustomizer,
            RabbitBrokersChannelHelper rabbitBrokersChannelHelper,
            RabbitConnectionFactoryCreator rabbitConnectionFactoryCreator,
            ObjectProvider<List<ConnectionFactoryListener>> listenerProviders) {
        // An empty or absent brokers map stops context startup here with a MessageException, so
        // the binder is never built with no broker to route to.
        if (CollectionUtils.isEmpty(rabbitBrokersProperties.getBrokers())) {
            throw new MessageException("miss rabbit brokers configure.");
        }
        // getIfAvailable() passes null when no ListenerContainerCustomizer bean exists, and a
        // missing listener list becomes an empty ArrayList. The health indicator below implements
        // ConnectionFactoryListener, so when it is registered it is one such listener.
        return new RabbitBrokersBinder(rabbitBrokersProperties, extendedBindingProperties,
                listenerContainerCustomizer.getIfAvailable(), rabbitBrokersChannelHelper,
                rabbitConnectionFactoryCreator, listenerProviders.getIfAvailable(ArrayList::new));
    }

    /**
     * 存在actuator时注册多broker健康检查
     */
    @Configuration
    @ConditionalOnClass(name = "org.springframework.boot.actuate.health.HealthIndicator")
    static class RabbitBrokersHealthIndicatorConfiguration {

        /**
         * Kept in a nested class behind the class-name condition, so the indicator type, which
         * extends an actuator class, is only loaded when actuator is present.
         */
        @Bean
        public RabbitBrokersHealthIndicator rabbitBrokersHealthIndicator() {
            return new RabbitBrokersHealthIndicator();
        }
    }
}
