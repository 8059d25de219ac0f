/*
 * Wraps the two database steps of consuming a message in Spring transactions. The first saves the
 * received message; the second runs the listener and then marks the stored message as consumed.
 * Both writes happen only when MessageHeaderUtils.persist reports true; otherwise the listener
 * still runs but nothing is stored.
 */
package cn.com.torlario.udp.cloud.message.consumer;

import cn.com.torlario.udp.cloud.message.constant.MessageConstants;
import cn.com.torlario.udp.cloud.message.exception.MessageConsumerException;
import cn.com.torlario.udp.cloud.message.persistent.MessageStore;
import cn.com.torlario.udp.cloud.message.persistent.constant.MessageType;
import cn.com.torlario.udp.cloud.message.util.MessageHeaderUtils;

import java.util.function.Supplier;

import org.springframework.messaging.Message;
import org.springframework.messaging.handler.invocation.InvocableHandlerMethod;
import org.springframework.transaction.annotation.Transactional;

/**
 * <pre>
 * @description 使用事务消息事件分发器，其本身的方法调用都在消息持久化操作事务内。
 * </pre>
 */
public class TransactionMessageEventDispatcher {


    private final MessageStore messageStore;

    public TransactionMessageEventDispatcher(MessageStore messageStore) {
        this.messageStore = messageStore;
    }

    /**
     * <pre>
     * @description 消息持久化
     * </pre>
     */
    @Transactional(rollbackFor = Exception.class)
    public void receiveMessage(Message<?> message) {
        if (MessageHeaderUtils.persist(message)) {
            this.messageStore.saveMessage(message, MessageType.RECEIVE.getCode());
        }
    }


    /**
     * Adapts a reflective listener call to the Supplier form. Any exception from the invocation is
     * wrapped as a MessageConsumerException with code MQ_C_001 and the method, so the status
     * update below is skipped.
     */
    @Transactional(rollbackFor = Exception.class)
    public Object dispatchEvent(final Message<?> message, final InvocableHandlerMethod invocableHandlerMethod) {
        return this.dispatchEvent(message, () -> {
            try {
                return invocableHandlerMethod.invoke(message);
            } catch (Exception e) {
                // 执行反射方法异常
                throw MessageConsumerException.create(e, MessageConstants.MQ_C_001,
                    invocableHandlerMethod.getMethod(), e.getMessage());
            }
        });
    }

    /**
     * <pre>
     * @description 持久服务
     * </pre>
     */
    @Transactional(rollbackFor = Exception.class)
    public Object dispatchEvent(final Message<?> message, final Supplier<Object> supplier) {
        // The listener runs first; if it throws, consumerSuccess is never reached and the
        // exception propagates, so the transaction is rolled back.
        Object result = supplier.get();
        this.consumerSuccess(message);
        return result;
    }

    /**
     * <pre>
     * @description consumer success 更新原消息状态
     * </pre>
     */
    void consumerSuccess(Message<?> message) {
        if (MessageHeaderUtils.persist(message)) {
            this.messageStore.updateStatus(message, MessageType.RECEIVE.getCode());
        }
    }
}
