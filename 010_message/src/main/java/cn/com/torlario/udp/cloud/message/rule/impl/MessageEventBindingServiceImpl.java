/*
 * Links event naming to channel creation. The event-based methods ask the MessageEventStrategy for
 * the channel name, then the ChannelFactory declares or binds the channel under that name. Each
 * bind method calls fillBindingRule first, so the binding properties hold the derived destination
 * and binder before the factory binds.
 */
package cn.com.torlario.udp.cloud.message.rule.impl;

import cn.com.torlario.udp.cloud.message.channel.factory.ChannelFactory;
import cn.com.torlario.udp.cloud.message.rule.MessageEventBindingService;
import cn.com.torlario.udp.cloud.message.rule.MessageEventStrategy;

/**
 * 默认的实现，仅支持命名为{@link cn.com.torlario.udp.cloud.message.rule.MessageEventStrategy.Channel} 的通道
 */
public class MessageEventBindingServiceImpl implements MessageEventBindingService {
    private final ChannelFactory channelFactory;
    private final MessageEventStrategy messageEventStrategy;

    public MessageEventBindingServiceImpl(
            ChannelFactory channelFactory, MessageEventStrategy messageEventStrategy) {
        this.channelFactory = channelFactory;
        this.messageEventStrategy = messageEventStrategy;
    }

    @Override
    public <T> T outputDeclareByEvent(String event, Class<T> channelClazz) {
        String channelName = messageEventStrategy.resolveChannel(event, true).getName();
        return outputDeclareByChannel(channelName, channelClazz);
    }

    @Override
    public <T> T outputDeclareByChannel(String channelName, Class<T> channelClazz) {
        return (T) channelFactory.outputDeclare(channelName, channelClazz);
    }

    @Override
    public <T> void bindProducerByEvent(String event, T channel) {
        // With DefaultMessageEventStrategy this hits the per-event cache and returns the same name
        // outputDeclareByEvent used.
        String channelName = messageEventStrategy.resolveChannel(event, true).getName();
        messageEventStrategy.fillBindingRule(channelName, true);
        channelFactory.bindProducer(channel, channelName);
    }

    @Override
    public <T> T inputDeclareByChannel(String channelName, Class<T> channelClazz) {
        return (T) channelFactory.inputDeclare(channelName, channelClazz);
    }

    @Override
    public <T> void bindConsumerByChannel(String channelName, T channel) {
        // Only a channel name is given here, so the strategy must already know it from an earlier
        // resolveChannel(event, false), because DefaultMessageEventStrategy looks channels up by
        // name.
        messageEventStrategy.fillBindingRule(channelName, false);
        channelFactory.bindConsumer(channel, channelName);
    }
}
