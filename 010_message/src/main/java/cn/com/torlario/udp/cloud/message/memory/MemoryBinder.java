/*
 * Spring Cloud Stream binder that moves messages inside the process instead of through a broker.
 * Producer and consumer bindings with the same destination name share one
 * ExecutorSubscribableChannel from the registry. The producer handler sends into that channel, and
 * each consumer endpoint subscribes to it and forwards to its bound output channel. Delivery to
 * subscribers runs on the MemoryExecutor, so it is asynchronous and can be delayed per message.
 * Channels are created lazily by whichever side binds first.
 */
package cn.com.torlario.udp.cloud.message.memory;

import cn.com.torlario.udp.cloud.message.persistent.ConfirmChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.AbstractMessageChannelBinder;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.context.ApplicationContext;
import org.springframework.integration.core.MessageProducer;
import org.springframework.lang.NonNull;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.support.ExecutorSubscribableChannel;

public class MemoryBinder extends AbstractMessageChannelBinder<ConsumerProperties, ProducerProperties, MemoryProvisioningProvider> {
    private final Logger log = LoggerFactory.getLogger(MemoryBinder.class);
    /**
     * Maps destination name to channel. Entries are only ever added in this class, never removed.
     */
    private final Map<String, SubscribableChannel> registry = new ConcurrentHashMap<>();
    private final ConfirmChannel confirmChannel;
    private final MemoryExecutor executor;
    private final Object lock = new Object();

    public MemoryBinder(String[] headersToEmbed, MemoryProvisioningProvider provisioningProvider, @NonNull ConfirmChannel confirmChannel, MemoryExecutor executor) {
        super(headersToEmbed, provisioningProvider);
        this.confirmChannel = confirmChannel;
        this.executor = executor;
    }


    @Override
    protected String errorsBaseName(ConsumerDestination destination, String group, ConsumerProperties consumerProperties) {
        // Both overrides append .memory to the default error channel base name, so base name B
        // becomes B.memory.
        return super.errorsBaseName(destination, group, consumerProperties) + ".memory";
    }

    @Override
    protected String errorsBaseName(ProducerDestination destination) {
        return super.errorsBaseName(destination) + ".memory";
    }

    @Override
    protected MessageHandler createProducerMessageHandler(final ProducerDestination destination, ProducerProperties producerProperties,
                                                          MessageChannel errorChannel) throws Exception {
        // The channel is looked up once when the binding is created, and the returned handler
        // reuses it for every message.
        SubscribableChannel channel = registrySubscribableChannel(destination.getName(), getApplicationContext());
        return message -> {
            // confirmChannel gets each message before the destination channel does. If that send
            // throws, the message never reaches subscribers.
            confirmChannel.send(message);
            channel.send(message);
        };
    }

    @Override
    protected MessageProducer createConsumerEndpoint(final ConsumerDestination destination, String group,
                                                     ConsumerProperties properties) throws Exception {
        // Group and properties are not used. Every consumer endpoint on a destination subscribes
        // to the same channel, and each one receives every message.
        return new MessageProducer() {
            private MessageChannel channel;

            @Override
            public MessageChannel getOutputChannel() {
                return channel;
            }

            @Override
            public void setOutputChannel(MessageChannel outputChannel) {
                // Subscribing happens here, not at creation, because the output channel is only
                // known once the binder sets it. Each call adds another subscriber. The lambda
                // reads the output channel at send time.
                this.channel = outputChannel;
                log.debug("Register output Channel");
                SubscribableChannel subscribableChannel = registrySubscribableChannel(destination.getName(), getApplicationContext());
                subscribableChannel.subscribe(message -> {
                    log.debug("Memory Channel Send Message");
                    getOutputChannel().send(message);
                });
            }
        };
    }

    void registryChannel(String name, SubscribableChannel channel) {
        registry.putIfAbsent(name, channel);
    }

    /**
     * A lock-free read comes first. Only on a miss is a channel built under the lock. putIfAbsent
     * keeps the first registered channel, so a losing thread's new channel is discarded.
     */
    SubscribableChannel registrySubscribableChannel(String name, ApplicationContext applicationContext) {
        SubscribableChannel channel = registry.get(name);
        if (channel == null) {
            ExecutorSubscribableChannel subscribableChannel;
            synchronized (lock) {
                subscribableChannel = new ExecutorSubscribableChannel(executor);
                subscribableChannel.setBeanName(name);
                registryChannel(name, subscribableChannel);
            }
            // the channel that won the registration, also when another thread registered first
            return registry.get(name);
        }
        return channel;
    }
}
