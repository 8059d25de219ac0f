/*
 * Starts a full auto-configured context with the Spring Cloud Stream test binder. The
 * ucgAsyncResponse binding is split into 4 partitions, keyed by the scst_routingKey header and
 * picked by the ucgPartitionSelector bean. The test checks that UcgAsynResponseHelper.response
 * sends the payload unchanged, with the routing key header and the expected partition.
 */
package cn.com.torlario.udp.cloud.ext.gateway.configuration;

import cn.com.torlario.udp.cloud.ext.gateway.UcgAsynResponseHelper;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.stream.binder.BinderHeaders;
import org.springframework.cloud.stream.binder.test.OutputDestination;
import org.springframework.cloud.stream.binder.test.TestChannelBinderConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.Message;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 异步响应经自动配置发往 ucgAsyncResponse（Spring Cloud Stream 测试绑定器）
 */
class UcgAsynResponseConfigurationTest {

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    /**
     * The key expression reads the routing key header, and the selector name binds partition
     * choice to that bean.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(App.class, TestChannelBinderConfiguration.class)
            .withPropertyValues(
                    "spring.cloud.stream.bindings.ucgAsyncResponse.producer.partition-count=4",
                    "spring.cloud.stream.bindings.ucgAsyncResponse.producer.partition-key-expression=headers['scst_routingKey']",
                    "spring.cloud.stream.bindings.ucgAsyncResponse.producer.partition-selector-name=ucgPartitionSelector");

    @Test
    void responseCarriesRoutingKeyAndSelectsPartition() {
        runner.run(context -> {
            UcgAsynResponseHelper helper = context.getBean(UcgAsynResponseHelper.class);
            OutputDestination output = context.getBean(OutputDestination.class);

            // response returns true once the message is sent. For routing key "3.x7" the chosen
            // partition must be 3.
            assertThat(helper.response("3.x7", "{\"r\":1}")).isTrue();
            // Waits up to 5000 ms for a message on the ucgAsyncResponse destination.
            Message<byte[]> sent = output.receive(5000, "ucgAsyncResponse");
            assertThat(new String(sent.getPayload())).isEqualTo("{\"r\":1}");
            assertThat(sent.getHeaders().get(UcgAsynResponseConfiguration.ROUTING_KEY)).isEqualTo("3.x7");
            assertThat(sent.getHeaders().get(BinderHeaders.PARTITION_HEADER)).isEqualTo(3);

            // For routing key "abc" the chosen partition must be 0.
            assertThat(helper.response("abc", "x")).isTrue();
            assertThat(output.receive(5000, "ucgAsyncResponse").getHeaders().get(BinderHeaders.PARTITION_HEADER)).isEqualTo(0);
        });
    }
}
