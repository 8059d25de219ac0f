/*
 * Routes each incoming message by its event header to every interceptor chain whose key matches
 * that event. Keys are Ant-style patterns split on dots. Each matched chain runs on the executor
 * when one is set, or else on the caller's thread. A message with no readable event name, or with
 * no matching chain, is nacked without requeue. Failures inside a chain are only logged here.
 */
package cn.com.torlario.udp.cloud.message.consumer;

import cn.com.torlario.udp.cloud.message.consumer.interceptor.InterceptorChainProxy;
import cn.com.torlario.udp.cloud.message.util.MessageHeaderUtils;
import cn.com.torlario.udp.cloud.message.util.QueueAckUtils;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.util.AntPathMatcher;

/**
 * <pre>
 * @description 消息事件分发器，根据事件 分发至对应的{@link InterceptorChainProxy}
 * </pre>
 */
public class MessageEventDispatcher implements MessageHandler {

    private static final Logger log = LoggerFactory.getLogger(MessageEventDispatcher.class);

    /**
     * 路径匹配器
     */
    private final AntPathMatcher antPathMatcher = new AntPathMatcher(".");

    /**
     * 事件:拦截器链代理
     */
    private final Map<String, InterceptorChainProxy> chains;

    /**
     * Optional; when null every matched chain runs synchronously, so handleMessage returns only
     * after all of them have finished.
     */
    private Executor executor;


    public MessageEventDispatcher(Map<String, InterceptorChainProxy> chains) {
        this.chains = chains;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    private void handle(Message<?> message, InterceptorChainProxy interceptorChainProxy) {
        if (executor != null) {
            executor.execute(() -> {
                dispatch(message, interceptorChainProxy);
            });
        } else {
            // 同步处理
            dispatch(message, interceptorChainProxy);
        }
    }

    /**
     * Catches Throwable so a failing chain cannot escape to the executor or the caller and cut
     * short the loop over other matching chains; it does no ack or nack itself.
     */
    void dispatch(Message<?> message, InterceptorChainProxy interceptorChainProxy) {
        try {
            interceptorChainProxy.doHandle(message);
        } catch (Throwable e) {
            // 处理链异常仅记录日志
            log.error(String.format("Consumer event[%s] failure.", MessageHeaderUtils.event(message)), e);
        }
    }


    /**
     * <pre>
     * @description 消息事件处理方法，转发至对应的处理链
     * 若设置了executor，则异步执行，不阻塞当前线程
     * </pre>
     */
    @Override
    public void handleMessage(@NonNull Message<?> message) {
        String eventName;
        try {
            eventName = MessageHeaderUtils.event(message);
        } catch (Exception e) {
            log.error("missing Event name.", e);
            // 作ack标识的同时 主动进行reject
            QueueAckUtils.nack(message, false);
            return;
        }
        // All patterns are checked, so one event can match several chains, e.g. keys order.* and
        // order.** both match order.created and each chain gets the message.
        AtomicBoolean matched = new AtomicBoolean(false);
        this.chains.forEach((event, chainProxy) -> {
            if (antPathMatcher.match(event, eventName)) {
                matched.set(true);
                log.debug("Consumer[{}] begin to handle event:[{}].", event, eventName);
                handle(message, chainProxy);
            }
        });
        if (!matched.get()) {
            log.warn("event:{} not exists listener, please check event is right.", eventName);
            // 作ack标识的同时 主动进行reject
            QueueAckUtils.nack(message, false);
        }
    }

}
