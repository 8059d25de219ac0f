/*
 * Creates producer channels for events on demand. It resolves an event to a channel name through
 * the event strategy and looks that name up in ChannelRegistry. It asks the binding service to
 * create and bind a producer when the channel is missing or has no subscribers, re-checking under
 * a lock so two callers don't both bind. It also fills the framework's message headers before
 * sending. All three collaborators are pulled from the ApplicationContext in
 * setApplicationContext, so that callback must run before any other method.
 */
package cn.com.torlario.udp.cloud.message.rule.publish;

import cn.com.torlario.udp.cloud.message.channel.ChannelRegistry;
import cn.com.torlario.udp.cloud.message.constant.MessageConstants;
import cn.com.torlario.udp.cloud.message.persistent.MessageSequenceHelper;
import cn.com.torlario.udp.cloud.message.rule.MessageEventBindingService;
import cn.com.torlario.udp.cloud.message.rule.MessageEventStrategy;
import cn.com.torlario.udp.cloud.message.util.ProxyUtils;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.integration.channel.AbstractSubscribableChannel;
import org.springframework.lang.NonNull;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageBuilder;

/**
 * bindings 模式队列工具类.
 */
public class BindingMessageQueueHelper implements MessageQueueHelper, ApplicationContextAware {
    private final Logger log = LoggerFactory.getLogger(BindingMessageQueueHelper.class);
    /**
     * Static, so one lock serialises channel creation across every instance of this helper, not
     * just per object.
     */
    private static final Object LOCK = new Object();
    /**
     * These three collaborators stay null until setApplicationContext runs, so any call before
     * then fails with a NullPointerException.
     */
    private MessageSequenceHelper sequenceHelper;
    private MessageEventStrategy messageEventStrategy;
    private MessageEventBindingService messageEventBindingService;

    @Override
    public String resolveChannel(String event) {
        return messageEventStrategy.resolveChannel(event, true).getName();
    }

    @Override
    public MessageChannel findOutputChannelByEvent(String event) {
        // The unlocked lookup lets the common case, a channel that already has subscribers, return
        // without contending for the lock.
        String channelName = resolveChannel(event);
        MessageChannel messageChannel = ChannelRegistry.output(channelName);
        if (determineChannelNeedBind(messageChannel)) {
            synchronized (LOCK) {
                // 加锁后再次检查, 避免重复创建绑定通道
                messageChannel = ChannelRegistry.output(channelName);
                if (determineChannelNeedBind(messageChannel)) {
                    log.debug("event:[{}] dynamic create and bind channel:[{}].", event, channelName);
                    // The channel returned by the binding service replaces the registry result, so
                    // the caller gets the newly bound producer.
                    messageChannel = messageEventBindingService.createAndBindProducerByEvent(event, MessageChannel.class);
                } else {
                    log.debug("event:[{}] already exist channel:[{}].", event, channelName);
                }
            }
        }
        return messageChannel;
    }

    boolean determineChannelNeedBind(MessageChannel messageChannel) {
        if (messageChannel == null) {
            log.debug("Not exists channel.");
            return true;
        }
        // For a plain, unproxied channel, getTargetClass yields the channel's own class and
        // getSingletonTarget then returns null, so this method answers false. Only a
        // singleton-target proxy over an AbstractSubscribableChannel reaches the subscriber count.
        AbstractSubscribableChannel sendChannel = ProxyUtils.getTarget(messageChannel, AbstractSubscribableChannel.class);
        if (Objects.nonNull(sendChannel)) {
            int count = sendChannel.getSubscriberCount();
            log.debug("exists channel, exist subscriber:{}.", count);
            // A registered channel with no subscribers counts as unbound: a count of 0 gives true
            // and a count of 2 gives false.
            return (count == 0);
        }
        return false;
    }

    /**
     * Caller-set persist, msgId and requestSeq are kept, but eventName is always overwritten with
     * the event. sequenceHelper.msgId() and requestSeq() still run when the header already exists,
     * because arguments are evaluated first.
     */
    @Override
    public void fillMessageHeaders(String event, MessageBuilder<?> messageBuilder) {
        messageBuilder.setHeaderIfAbsent(MessageConstants.PERSIST_HEADER, true);
        messageBuilder.setHeaderIfAbsent(MessageConstants.MSG_ID_HEADER, sequenceHelper.msgId());
        messageBuilder.setHeaderIfAbsent(MessageConstants.REQUEST_SEQ_HEADER, sequenceHelper.requestSeq());
        messageBuilder.setHeader(MessageConstants.EVENT_HEADER, event);
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) {
        this.sequenceHelper = applicationContext.getBean(MessageSequenceHelper.class);
        this.messageEventStrategy = applicationContext.getBean(MessageEventStrategy.class);
        this.messageEventBindingService = applicationContext.getBean(MessageEventBindingService.class);
    }
}
