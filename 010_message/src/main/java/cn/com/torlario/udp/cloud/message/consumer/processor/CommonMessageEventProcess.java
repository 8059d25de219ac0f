/*
 * Runs one bound handler method for each incoming message through the shared transaction
 * dispatcher, then calls an overridable hook on success or a logging hook on failure. process is
 * the entry point and hands off to consumeMessage. On failure the exception is recorded and then
 * rethrown, so the caller still sees the failure.
 */
package cn.com.torlario.udp.cloud.message.consumer.processor;

import cn.com.torlario.udp.cloud.message.consumer.TransactionMessageEventDispatcher;
import cn.com.torlario.udp.cloud.message.util.QueueAckUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.handler.invocation.InvocableHandlerMethod;

public class CommonMessageEventProcess implements MessageEventProcess {
    private static final Logger log = LoggerFactory.getLogger(CommonMessageEventProcess.class);
    private final InvocableHandlerMethod invocableHandlerMethod;
    private final TransactionMessageEventDispatcher transactionMessageEventDispatcher;

    public CommonMessageEventProcess(InvocableHandlerMethod invocableHandlerMethod, TransactionMessageEventDispatcher transactionMessageEventDispatcher) {
        this.invocableHandlerMethod = invocableHandlerMethod;
        this.transactionMessageEventDispatcher = transactionMessageEventDispatcher;
    }

    @Override
    public <T> void process(Message<T> message) {
        consumeMessage(message);
    }

    /**
     * Order matters here. successHandle runs only after dispatchEvent returns. On any exception,
     * the failure hook runs first and then the same exception propagates unchanged to the caller.
     */
    void consumeMessage(Message<?> message) {
        try {
            Object result = transactionMessageEventDispatcher.dispatchEvent(message, invocableHandlerMethod);
            log.debug("Biz Handle Success, result:{}", result);
            successHandle(message);
        } catch (Exception e) {
            consumerExceptionHandle(e, message);
            throw e;
        }
    }

    /**
     * Empty hook for subclasses, reached only after a successful dispatch.
     */
    protected void successHandle(Message<?> message) {
    }

    protected void consumerExceptionHandle(Exception e, Message<?> message) {
        log.debug("Message consumer failure, reject message.");
        recordBizLog(e, message);
    }

    void recordBizLog(Exception e, Message<?> message) {
        QueueAckUtils.recordBizLog(e, message);
    }
}
