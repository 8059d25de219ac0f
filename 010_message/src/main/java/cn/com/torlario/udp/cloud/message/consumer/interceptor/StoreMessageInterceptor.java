/*
 * Persists each received message before the rest of the chain runs, then acks it to the broker. On
 * a persistence failure it records a business log, nacks with requeue and rethrows, so the
 * listener is never reached. Subclasses change the ack and failure behaviour by overriding the
 * protected hooks.
 */
package cn.com.torlario.udp.cloud.message.consumer.interceptor;

import cn.com.torlario.udp.cloud.message.constant.MessageConstants;
import cn.com.torlario.udp.cloud.message.consumer.TransactionMessageEventDispatcher;
import cn.com.torlario.udp.cloud.message.exception.PlatformException;
import cn.com.torlario.udp.cloud.message.util.QueueAckUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.messaging.Message;

/**
 * <pre>
 * @description 持久化消息，被分发至消息监听器之前的处理器，
 * 结构采用 模板模式，子类可重写消息异常处理和消息持久化之后的处理
 * </pre>
 */
public class StoreMessageInterceptor extends AbstractMessageEventInterceptor implements Ordered {

    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(StoreMessageInterceptor.class);

    private final TransactionMessageEventDispatcher transactionMessageEventDispatcher;


    public StoreMessageInterceptor(TransactionMessageEventDispatcher transactionMessageEventDispatcher) {
        this.transactionMessageEventDispatcher = transactionMessageEventDispatcher;
    }

    @Override
    public void doHandle(Message<?> message, MessageEventInterceptorChain chain) throws PlatformException {
        // 在分发至listener之前持久化消息
        this.receiveMessage(message);
        // The broker ack has already been sent at this point, so a failure further down the chain
        // does not make the broker redeliver the message.
        super.doHandle(message, chain);
    }

    /**
     * <pre>
     * @description 持久化接收到的消息，成功则ack，失败则交由异常处理并重新抛出
     * </pre>
     */
    void receiveMessage(Message<?> message) {
        try {
            log.debug("Receive Message From Broker, then record into Message_Center.");
            // Store first, ack second: if saving throws, successReceive is skipped and the message
            // is nacked instead.
            this.transactionMessageEventDispatcher.receiveMessage(message);
            // 消息持久化完毕 ack标识
            this.successReceive(message);
        } catch (Exception e) {
            // 消息持久化异常 nack标识且消息重新入队列
            this.receiveExceptionHandle(e, message);
            // Rethrown after the nack so the chain stops and the dispatcher logs the failure.
            throw e;
        }
    }

    /**
     * <pre>
     * @description 持久化之后 可Ack
     * </pre>
     */
    protected void successReceive(Message<?> message) {
        log.debug("store db success,ack message.");
        QueueAckUtils.ack(message);
    }

    /**
     * <pre>
     * @description 持久化消息异常处理
     * </pre>
     */
    protected void receiveExceptionHandle(Exception e, Message<?> message) {
        log.debug("Message consumer failure, reject message.");
        recordBizLog(e, message);
        // Requeues on every failure; the factory's subclass replaces this with a bounded retry
        // count.
        QueueAckUtils.nack(message, true);
    }

    /**
     * <pre>
     * @description 缺省记录业务日志
     * </pre>
     */
    protected void recordBizLog(Exception e, Message<?> message) {
        QueueAckUtils.recordBizLog(e, message);
    }

    @Override
    public int getOrder() {
        return MessageConstants.DB_RECORD_INTERCEPTOR_ORDER;
    }


}
