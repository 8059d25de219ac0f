/*
 * Checks, through ApplicationContextRunner, how broker properties under the
 * udp.message.rabbitmq.brokers.main prefix reach RabbitMQ. With YuRabbitAutoConfiguration placed
 * before Boot's RabbitAutoConfiguration, the CachingConnectionFactory that Boot builds takes the
 * configured host and virtual host, and keeps the default virtual host when no broker is set.
 * RabbitBrokersServiceAutoConfiguration, given a ChannelFactory and only a "hots" key, must fail
 * at startup with a MessageException.
 */
package cn.com.torlario.udp.cloud.message;

import cn.com.torlario.udp.cloud.message.broker.config.RabbitBrokersServiceAutoConfiguration;
import cn.com.torlario.udp.cloud.message.channel.factory.BindingChannelFactory;
import cn.com.torlario.udp.cloud.message.channel.factory.ChannelFactory;
import cn.com.torlario.udp.cloud.message.config.rabbit.YuRabbitAutoConfiguration;
import cn.com.torlario.udp.cloud.message.exception.MessageException;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Single broker: Spring Boot's own RabbitMQ beans take the configured broker, and the
 * rabbit-broker binder refuses to start without one.
 */
class SingleBrokerTest {

    @Test
    void bootRabbitUsesTheConfiguredBroker() {
        // withPropertyValues returns a new runner, so the properties of the first run do not carry
        // over to the second run, which starts from the bare runner.
        ApplicationContextRunner runner = new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(YuRabbitAutoConfiguration.class, RabbitAutoConfiguration.class));
        runner.withPropertyValues("udp.message.rabbitmq.brokers.main.host=127.0.0.1",
                "udp.message.rabbitmq.brokers.main.virtual-host=udp-b1")
                .run(context -> {
                    CachingConnectionFactory factory = context.getBean(CachingConnectionFactory.class);
                    assertThat(factory.getHost()).isEqualTo("127.0.0.1");
                    assertThat(factory.getVirtualHost()).isEqualTo("udp-b1");
                });
        // With no broker properties at all, Boot's own defaults stand, so the virtual host is "/".
        runner.run(context -> assertThat(context.getBean(CachingConnectionFactory.class).getVirtualHost()).isEqualTo("/"));
    }

    @Test
    void brokersBinderFailsWithoutBroker() {
        // The startup failure is caught by the runner, not thrown, so the assertion reads it from
        // context.getFailure().
        new ApplicationContextRunner()
                .withUserConfiguration(RabbitBrokersServiceAutoConfiguration.class)
                .withBean(ChannelFactory.class, BindingChannelFactory::new)
                .withPropertyValues("udp.message.rabbitmq.brokers.main.hots=127.0.0.1")
                .run(context -> assertThat(context).getFailure().hasRootCauseInstanceOf(MessageException.class)
                        .hasStackTraceContaining("miss rabbit brokers configure."));
    }
}
