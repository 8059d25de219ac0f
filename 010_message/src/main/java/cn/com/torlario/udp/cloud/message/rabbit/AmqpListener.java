/*
 * Receives every AmqpEvent published in the application context and only logs it, by kind.
 * Consumer failures go out at error level with their fatal flag, reason and throwable.
 * Consumer-started and consume-ok notifications, and any other AMQP event, go out at debug level.
 */
package cn.com.torlario.udp.cloud.message.rabbit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.event.AmqpEvent;
import org.springframework.amqp.rabbit.listener.AsyncConsumerStartedEvent;
import org.springframework.amqp.rabbit.listener.ConsumeOkEvent;
import org.springframework.amqp.rabbit.listener.ListenerContainerConsumerFailedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.lang.NonNull;

/**
 * 消息监听
 */
public class AmqpListener implements ApplicationListener<AmqpEvent> {
    private static final Logger log = LoggerFactory.getLogger(AmqpListener.class);

    @Override
    public void onApplicationEvent(@NonNull AmqpEvent event) {
        if (event instanceof ListenerContainerConsumerFailedEvent) {
            ListenerContainerConsumerFailedEvent consumerFailedEvent = (ListenerContainerConsumerFailedEvent) event;
            // The guard skips building the String.format text when error logging is off.
            if (log.isErrorEnabled()) {
                log.error(String.format("Consumer Failure, fatal: [%s], reason: [%s].", consumerFailedEvent.isFatal(),
                        consumerFailedEvent.getReason()), consumerFailedEvent.getThrowable());
            }
        } else if(event instanceof AsyncConsumerStartedEvent) {
            AsyncConsumerStartedEvent startedEvent = (AsyncConsumerStartedEvent) event;
            log.debug("Consumer:[{}] already started", startedEvent.getConsumer());
        } else if(event instanceof ConsumeOkEvent) {
            ConsumeOkEvent consumeOkEvent = (ConsumeOkEvent) event;
            log.debug("Queue:[{}] create consumer tag[{}]", consumeOkEvent.getQueue(), consumeOkEvent.getConsumerTag());
        } else {
            // Any other AmqpEvent subtype lands here, so event kinds not handled above still show
            // up in debug logs.
            log.debug("listener amqp event:{}", event);
        }
    }
}
