/*
 * Provisioning for the in-memory binder does no real setup. It only wraps the requested name as a
 * producer or consumer destination, and it ignores group and properties.
 */
package cn.com.torlario.udp.cloud.message.memory;

import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;

public class MemoryProvisioningProvider implements ProvisioningProvider<ConsumerProperties, ProducerProperties> {

    @Override
    public ProducerDestination provisionProducerDestination(final String name, ProducerProperties properties) {
        return new ProducerDestination() {

            @Override
            public String getName() {
                return name;
            }

            // Every partition index maps to the same name, so partition 3 of orders is still
            // orders. Partitioned producers therefore all share one destination name.
            @Override
            public String getNameForPartition(int partition) {
                return name;
            }
        };
    }

    @Override
    public ConsumerDestination provisionConsumerDestination(final String name, String group, ConsumerProperties properties) {
        return () -> name;
    }
}
