/*
 * Wraps a MessageChannel behind a JDK dynamic proxy. Every send first rebuilds the payload as a
 * String message and saves it in the MessageStore when its headers ask for persistence. The send
 * then runs at once, or after commit when a Spring transaction synchronization is active. Calls to
 * any other method go straight to the wrapped channel by reflection.
 */
package cn.com.torlario.udp.cloud.message.persistent;

import cn.com.torlario.udp.cloud.message.persistent.constant.MessageType;
import cn.com.torlario.udp.cloud.message.util.MessageHeaderUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 消息发送 持久化 拦截器
 * 基于 jdk动态代理的机制，拦截 MessageChannel 代理
 */
public class MessagePersistInvocationHandler implements InvocationHandler {
    private static final String INTERCEPTOR_METHOD = "send";

    private final Logger log = LoggerFactory.getLogger(MessagePersistInvocationHandler.class);
    private final MessageChannel target;
    private final String channelName;
    private final MessageStore messageStore;

    public MessagePersistInvocationHandler(MessageChannel target, String channelName, MessageStore messageStore) {
        this.target = target;
        this.channelName = channelName;
        this.messageStore = messageStore;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (INTERCEPTOR_METHOD.equals(method.getName())) {
            // Both send overloads take the message as args[0]; the target then receives the
            // rebuilt String message, not the caller's object.
            Message<String> message = persist((Message<?>) args[0]);
            // send(Message, long) keeps its timeout for the target's send
            MessageChannel channel = args.length > 1 ? (msg, timeout) -> target.send(msg, (long) args[1]) : target;
            return sendInternal(channel, message);
        } else {
            return method.invoke(target, args);
        }
    }

    /**
     * 消息持久化
     * @param message 原消息体
     * @return 封装的新消息体
     */
    @SuppressWarnings("unchecked")
    protected <T> Message<String> persist(Message<T> message) {
        T payload = message.getPayload();
        Message<String> stringMessage =
                MessageBuilder.withPayload(MessageHeaderUtils.serialize(payload)).copyHeaders(message.getHeaders()).build();
        if (MessageHeaderUtils.persist(stringMessage)) {
            log.debug("Persist Message via MessageStore.");
            // The save happens here, before sendInternal decides whether to send now or after
            // commit.
            messageStore.saveMessage(stringMessage, MessageType.SEND.getCode());
        }
        return stringMessage;
    }

    /**
     * 消息的发送，兼容 事务消息
     * @param target 消息管道
     * @param message 消息体
     * @return 是否发送成功
     */
    protected boolean sendInternal(MessageChannel target, Message<?> message) {
        log.debug("Intercept channel [{}] [{}] method.", channelName, INTERCEPTOR_METHOD);
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            // With synchronization active the send waits for afterCommit, so a rolled-back
            // transaction sends nothing; the caller gets true at once, and the boolean result of
            // the deferred send is dropped.
            TransactionSynchronizationManager.registerSynchronization(new MessageTransactionSynchronization(() -> target.send(message)));
            return true;
        }
        return target.send(message);
    }

    /**
     * Adapts a Runnable to TransactionSynchronization by running it only in afterCommit; the other
     * callbacks keep their default behaviour.
     */
    static class MessageTransactionSynchronization implements TransactionSynchronization {
        private final Runnable runnable;

        public MessageTransactionSynchronization(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void afterCommit() {
            runnable.run();
        }
    }
}
