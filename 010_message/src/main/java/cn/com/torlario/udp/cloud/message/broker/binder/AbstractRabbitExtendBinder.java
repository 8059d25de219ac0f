/*
 * Base for a message-channel binder whose extended Rabbit consumer and producer settings all come
 * from one RabbitExtendedBindingProperties supplied at construction. Each ExtendedPropertiesBinder
 * method delegates to that object, so per-channel lookups, the defaults prefix and the entry class
 * all reflect the same configuration. Subclasses supply the bind logic required by AbstractBinder.
 */
package cn.com.torlario.udp.cloud.message.broker.binder;

import org.springframework.cloud.stream.binder.AbstractBinder;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.ExtendedPropertiesBinder;
import org.springframework.cloud.stream.binder.rabbit.properties.RabbitConsumerProperties;
import org.springframework.cloud.stream.binder.rabbit.properties.RabbitExtendedBindingProperties;
import org.springframework.cloud.stream.binder.rabbit.properties.RabbitProducerProperties;
import org.springframework.messaging.MessageChannel;

/**
 * rabbit扩展binder
 *
 */
public abstract class AbstractRabbitExtendBinder
    extends AbstractBinder<MessageChannel, ExtendedConsumerProperties<RabbitConsumerProperties>, ExtendedProducerProperties<RabbitProducerProperties>>
    implements ExtendedPropertiesBinder<MessageChannel, RabbitConsumerProperties, RabbitProducerProperties> {

    private final RabbitExtendedBindingProperties extendedBindingProperties;

    protected AbstractRabbitExtendBinder(RabbitExtendedBindingProperties extendedBindingProperties) {
        this.extendedBindingProperties = extendedBindingProperties;
    }

    /**
     * RabbitBrokersBinder hands this same object to every per-broker binder, so their per-channel
     * settings match what this binder reports.
     */
    public RabbitExtendedBindingProperties getExtendedBindingProperties() {
        return extendedBindingProperties;
    }

    @Override
    public RabbitConsumerProperties getExtendedConsumerProperties(String channelName) {
        // Looks up settings by channel name in the shared properties, so a channel with no
        // specific entry gets whatever that object returns for it.
        return extendedBindingProperties.getExtendedConsumerProperties(channelName);
    }

    @Override
    public RabbitProducerProperties getExtendedProducerProperties(String channelName) {
        return extendedBindingProperties.getExtendedProducerProperties(channelName);
    }

    @Override
    public String getDefaultsPrefix() {
        return extendedBindingProperties.getDefaultsPrefix();
    }

    @Override
    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        return extendedBindingProperties.getExtendedPropertiesEntryClass();
    }
}
