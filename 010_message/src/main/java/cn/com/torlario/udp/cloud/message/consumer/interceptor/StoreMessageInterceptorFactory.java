/*
 * Builds, per event config, a store interceptor that limits how often a message whose persistence
 * fails is requeued. Failure counts are kept by message id in a map held in memory by that
 * interceptor instance. A message is requeued until its count reaches the configured maximum, then
 * nacked without requeue. A successful store drops its count.
 */
package cn.com.torlario.udp.cloud.message.consumer.interceptor;

import cn.com.torlario.udp.cloud.message.constant.MessageConstants;
import cn.com.torlario.udp.cloud.message.consumer.MessageEventConfig;
import cn.com.torlario.udp.cloud.message.consumer.TransactionMessageEventDispatcher;
import cn.com.torlario.udp.cloud.message.exception.MessageException;
import cn.com.torlario.udp.cloud.message.util.MessageHeaderUtils;
import cn.com.torlario.udp.cloud.message.util.QueueAckUtils;
import cn.com.torlario.yusp.commons.util.StringUtils;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;

/**
 * <pre>
 * @description 用于构造 MaxStoreMessageInterceptor(重构父类的异常处理,记录消息事件最大重发次数)
 * </pre>
 */
public class StoreMessageInterceptorFactory implements MessageInterceptorFactory {


    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(StoreMessageInterceptorFactory.class);


    private final TransactionMessageEventDispatcher transactionMessageEventDispatcher;


    public StoreMessageInterceptorFactory(TransactionMessageEventDispatcher transactionMessageEventDispatcher) {
        this.transactionMessageEventDispatcher = transactionMessageEventDispatcher;
    }

    @Override
    public MessageEventInterceptor create(MessageEventConfig messageEventConfig) {
        // Each call creates a new interceptor with an empty count map.
        return new MaxStoreMessageInterceptor(transactionMessageEventDispatcher, messageEventConfig);
    }


    /**
     * <pre>
     * @description 用于越过异常重发次数之后，且记录错误日志 （重发次数超过配置的重发次数）
     * </pre>
     */
    static class MaxStoreMessageInterceptor extends StoreMessageInterceptor {

        private String event;

        /**
         * Copied from the config at construction; later changes to the config do not affect it.
         */
        private final int maxConsumerTimes;


        /**
         * Maps message id to the number of failed persistence attempts so far; entries are removed
         * when the message is dropped or stored successfully.
         */
        private Map<String, Integer> consumerTimesMap = new ConcurrentHashMap<>();


        public MaxStoreMessageInterceptor(TransactionMessageEventDispatcher transactionMessageEventDispatcher, MessageEventConfig eventConfig) {
            super(transactionMessageEventDispatcher);
            this.event = eventConfig.getEvent();
            this.maxConsumerTimes = eventConfig.getMaxConsumerTimes();
        }


        @Override
        protected void receiveExceptionHandle(Exception e, Message<?> message) {

            log.debug("Message consumer failure, reject message.");

            try {
                String msgId = MessageHeaderUtils.msgId(message);
                // With the default maximum of 3, the first three failures see counts 0, 1 and 2,
                // store 1, 2 and 3, and requeue. The fourth sees 3 and drops the message, so it is
                // tried four times in all.
                Integer consumerTimes = this.consumerTimesMap.getOrDefault(msgId, 0);
                if (log.isWarnEnabled()) {
                    log.warn("event:{},msg:{}, receive failure :{} times.", MessageHeaderUtils.event(message), msgId, consumerTimes);
                }

                // Unlike the parent, the business log is written only on the final, dropped
                // failure, not on each requeued one.
                if (consumerTimes >= getMaxConsumerTimes()) {
                    // 已达到最大重发次数 需要过滤此消息
                    this.consumerTimesMap.remove(msgId);

                    // 拒绝且不重新入队列
                    QueueAckUtils.nack(message, false);

                    // 能够记录 本次异常信息
                    this.recordBizLog(e, message);
                } else {
                    // 暂未达到最大重发次数 nack重新入队列
                    consumerTimes += 1;
                    this.consumerTimesMap.put(msgId, consumerTimes);

                    QueueAckUtils.nack(message, true);
                }
            } catch (MessageException ex) {
                // Reached when a header read inside the try throws MessageException; the count map
                // is left untouched.
                log.error("handle received failure, cause by:{}.", ex.getMessage());
                // without a msgId no count can be kept, so the message is not requeued
                QueueAckUtils.nack(message, false);
            }
        }


        @Override
        protected void successReceive(Message<?> message) {
            // Acks first through the parent, then clears the count; a missing message id header
            // skips the removal.
            super.successReceive(message);
            // stored on a redelivery: its failure count is done with
            Optional.ofNullable(StringUtils.utf8Str(message.getHeaders().get(MessageConstants.MSG_ID_HEADER))).ifPresent(this.consumerTimesMap::remove);
        }

        public int getMaxConsumerTimes() {
            return maxConsumerTimes;
        }
    }
}
