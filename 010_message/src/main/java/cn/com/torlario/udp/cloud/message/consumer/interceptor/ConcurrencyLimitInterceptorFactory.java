/*
 * Builds, per event config, an interceptor that caps how many messages may be inside the rest of
 * the chain at once. It uses a semaphore with as many permits as the configured concurrency. A
 * concurrency of zero or less creates no semaphore, and the interceptor just passes messages on.
 */
package cn.com.torlario.udp.cloud.message.consumer.interceptor;

import cn.com.torlario.udp.cloud.message.constant.MessageConstants;
import cn.com.torlario.udp.cloud.message.consumer.MessageEventConfig;
import cn.com.torlario.udp.cloud.message.exception.MessageConsumerException;
import cn.com.torlario.udp.cloud.message.exception.PlatformException;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.messaging.Message;

/**
 * <pre>
 * @description 并发数控制
 * </pre>
 */
public class ConcurrencyLimitInterceptorFactory implements MessageInterceptorFactory {


    /**
     * Each call returns a new interceptor with its own semaphore, so the limit counts only
     * messages passing through that instance.
     */
    @Override
    public MessageEventInterceptor create(MessageEventConfig messageEventConfig) {
        return new ConcurrencyLimitInterceptor(messageEventConfig);
    }

    static class ConcurrencyLimitInterceptor extends AbstractMessageEventInterceptor implements Ordered {

        private static final Logger log = LoggerFactory.getLogger(ConcurrencyLimitInterceptor.class);

        private Semaphore semaphore;

        public ConcurrencyLimitInterceptor(MessageEventConfig eventConfig) {
            int concurrency = eventConfig.getConcurrency();
            if (concurrency > 0) {
                this.semaphore = new Semaphore(eventConfig.getConcurrency());
            }
        }


        @Override
        public void doHandle(Message<?> message, MessageEventInterceptorChain chain) throws PlatformException {
            if (semaphore != null) {
                log.debug("Exists concurrency limit, Attempt fetch token.");
                try {
                    // With concurrency 2, a third message arriving while two are still in the
                    // chain blocks here until one of them releases.
                    this.semaphore.acquire();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and aborts the message; no permit was taken, so
                    // none is released.
                    Thread.currentThread().interrupt();
                    throw MessageConsumerException.create(e, MessageConstants.MQ_C_002);
                }
                try {
                    super.doHandle(message, chain);
                } finally {
                    this.semaphore.release();
                }
            } else {
                super.doHandle(message, chain);
            }
        }


        /**
         * 10 位于storeMessageInterceptor之后
         */
        @Override
        public int getOrder() {
            return MessageConstants.CONCURRENCY_LIMIT_INTERCEPTOR_ORDER;
        }
    }
}
