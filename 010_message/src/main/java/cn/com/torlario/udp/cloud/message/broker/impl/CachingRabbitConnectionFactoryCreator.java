/*
 * Builds one Spring AMQP CachingConnectionFactory per broker name and returns that same instance
 * for each later request for the name. The factory's addresses, credentials, virtual host,
 * heartbeat and timeout come from the broker's properties. Publisher confirms are always
 * correlated, and publisher returns follow the properties.
 */
package cn.com.torlario.udp.cloud.message.broker.impl;

import cn.com.torlario.udp.cloud.message.broker.RabbitConnectionFactoryCreator;
import cn.com.torlario.udp.cloud.message.broker.config.RabbitBrokerProperties;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.boot.context.properties.PropertyMapper;

/**
 * 按 broker 名缓存 {@link CachingConnectionFactory}，每个 broker 一个；
 * 开启 correlated publisher confirm，供 confirm-ack-channel 使用
 */
public class CachingRabbitConnectionFactoryCreator implements RabbitConnectionFactoryCreator {

    private final Map<String, CachingConnectionFactory> connectionFactories = new ConcurrentHashMap<>();

    @Override
    public ConnectionFactory createConnectionFactory(String brokerName, RabbitBrokerProperties brokerProperties) {
        // computeIfAbsent keys on the name alone, so a second call for "b1" with different
        // properties gets the first factory and the new properties are ignored.
        return connectionFactories.computeIfAbsent(brokerName, name -> create(brokerProperties));
    }

    CachingConnectionFactory create(RabbitBrokerProperties properties) {
        CachingConnectionFactory factory = new CachingConnectionFactory();
        // alwaysApplyingWhenNonNull skips a setter when its source returns null, which leaves the
        // factory's own default in place; addresses are set directly instead.
        PropertyMapper map = PropertyMapper.get().alwaysApplyingWhenNonNull();
        factory.setAddresses(properties.determineAddresses());
        map.from(properties::determineUsername).to(factory::setUsername);
        map.from(properties::determinePassword).to(factory::setPassword);
        map.from(properties::determineVirtualHost).to(factory::setVirtualHost);
        // The heartbeat is cut to whole seconds, so 1500 ms becomes 1; the connection timeout is
        // passed on in milliseconds.
        map.from(properties::getRequestedHeartbeat).asInt(Duration::getSeconds).to(factory::setRequestedHeartBeat);
        map.from(properties::getConnectionTimeout).asInt(Duration::toMillis).to(factory::setConnectionTimeout);
        factory.setPublisherConfirmType(CachingConnectionFactory.ConfirmType.CORRELATED);
        factory.setPublisherReturns(properties.isPublisherReturns());
        return factory;
    }
}
