/*
 * Splits each logical input or output channel into one channel per configured broker and joins
 * them back together. For an output, a handler subscribed to the logical channel forwards each
 * message to one per-broker output, chosen by hashing the message's event name. For an input, each
 * per-broker input forwards what it receives into the logical input. Per-broker maps are cached by
 * logical channel name, so repeated calls reuse the channels already declared.
 */
package cn.com.torlario.udp.cloud.message.broker.impl;

import cn.com.torlario.udp.cloud.message.broker.RabbitBrokersChannelHelper;
import cn.com.torlario.udp.cloud.message.channel.factory.ChannelFactory;
import cn.com.torlario.udp.cloud.message.constant.MessageConstants;
import cn.com.torlario.udp.cloud.message.util.MessageHeaderUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.support.context.NamedComponent;
import org.springframework.lang.NonNull;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;

public class DefaultRabbitBrokersChannelHelper implements RabbitBrokersChannelHelper {
    private final static Logger log = LoggerFactory.getLogger(DefaultRabbitBrokersChannelHelper.class);
    private static final String BROKER_SPLIT = "-";
    /**
     * Maps each logical channel bean name to its per-broker channels, which are keyed by broker
     * name.
     */
    private final Map<String, Map<String, MessageChannel>> channels = new HashMap<>();
    private final List<String> brokers;
    private final ChannelFactory channelFactory;

    public DefaultRabbitBrokersChannelHelper(Set<String> brokers, ChannelFactory channelFactory) {
        // Copied into a list so a broker can be picked by index. The order is whatever the
        // supplied set iterates in.
        this.brokers = new ArrayList<>(brokers);
        this.channelFactory = channelFactory;
    }

    @Override
    public Map<String, MessageChannel> outputBrokerChannels(MessageChannel output) {
        Map<String, MessageChannel> brokerChannels = brokerChannelsInternal(output,
                channelName -> (MessageChannel) channelFactory.outputDeclare(channelName, MessageChannel.class));
        SubscribableChannel subscribableChannel = (SubscribableChannel) output;
        // The logical output must be a SubscribableChannel. Its subscriber does the actual send,
        // so a message sent to the output reaches exactly one broker channel.
        subscribableChannel.subscribe(new SendRouteMessageHandler(brokerChannels));
        return brokerChannels;
    }

    @Override
    public Map<String, MessageChannel> inputBrokerChannels(MessageChannel input) {
        Map<String, MessageChannel> brokerChannels = brokerChannelsInternal(input,
                channelName -> (MessageChannel) channelFactory.inputDeclare(channelName, SubscribableChannel.class));
        // Every broker's channel forwards into the same logical input, so consumers of that input
        // see messages from all brokers.
        brokerChannels.forEach((brokerName, channel) -> ((SubscribableChannel) channel).subscribe((message) -> {
            log.debug("receive message form broker:{}", brokerName);
            input.send(message);
        }));
        return brokerChannels;
    }

    Map<String, MessageChannel> brokerChannelsInternal(MessageChannel channel,
                                                       Function<String, ? extends MessageChannel> channelDeclare) {
        String channelName = getChannelName(channel);
        // A repeated call for the same logical name returns the cached map without declaring new
        // channels.
        if (channels.containsKey(channelName)) {
            return channels.get(channelName);
        }
        Map<String, MessageChannel> messageChannels = new HashMap<>();
        brokers.forEach(broker -> messageChannels.put(broker,
                channelDeclare.apply(getBrokerChannelName(channelName, broker))));
        channels.put(channelName, messageChannels);
        return messageChannels;
    }

    protected String getChannelName(MessageChannel channel) {
        return ((NamedComponent) channel).getBeanName();
    }

    protected String getBrokerChannelName(String channelName, String brokerName) {
        // Channel orders on broker b1 becomes VIRTUAL_CHANNEL_FLAG + "-orders-b1". The flag prefix
        // is what makes YuChannelBeanPostProcessor skip the persistence proxy for these channels.
        return MessageConstants.VIRTUAL_CHANNEL_FLAG + BROKER_SPLIT + channelName + BROKER_SPLIT + brokerName;
    }

    /**
     * 根据事件名称的hash值选择broker channel,进行路由
     */
    class SendRouteMessageHandler implements MessageHandler {
        private final Map<String, MessageChannel> brokerChannels;

        public SendRouteMessageHandler(Map<String, MessageChannel> brokerChannels) {
            this.brokerChannels = brokerChannels;
        }

        @Override
        public void handleMessage(@NonNull Message<?> message) {
            log.debug("Begin Send Message With BrokerChannels.");
            String eventName = MessageHeaderUtils.event(message);
            MessageChannel channel = choose(eventName);
            channel.send(message);
        }

        MessageChannel choose(String eventName) {
            int length = brokers.size();
            // Math.abs is applied after the remainder, so the index stays within 0..length-1. For
            // example, a hash of -7 with 3 brokers gives -7 % 3 = -1, hence index 1. The same
            // event name therefore always maps to the same broker.
            int index = Math.abs(eventName.hashCode() % length);
            String broker = brokers.get(index);
            log.info("Choose Send Message broker：{}", broker);
            return brokerChannels.get(broker);
        }
    }
}
