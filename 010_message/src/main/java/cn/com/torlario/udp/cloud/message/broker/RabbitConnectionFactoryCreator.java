package cn.com.torlario.udp.cloud.message.broker;

import cn.com.torlario.udp.cloud.message.broker.config.RabbitBrokerProperties;

import org.springframework.amqp.rabbit.connection.ConnectionFactory;

/**
 * 创建
 */
public interface RabbitConnectionFactoryCreator {

    /**
     * 创建
     * @param brokerName
     * @param brokerProperties
     * @return
     */
    ConnectionFactory createConnectionFactory(String brokerName, RabbitBrokerProperties brokerProperties);

}
