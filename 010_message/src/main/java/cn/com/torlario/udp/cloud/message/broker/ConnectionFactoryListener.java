package cn.com.torlario.udp.cloud.message.broker;

import org.springframework.amqp.rabbit.connection.ConnectionFactory;

/**
 * 连接工厂监听器
 */
public interface ConnectionFactoryListener {

    /**
     * 创建
     * @param brokerName
     * @param connectionFactory
     */
    void onCreate(String brokerName, ConnectionFactory connectionFactory);

}
