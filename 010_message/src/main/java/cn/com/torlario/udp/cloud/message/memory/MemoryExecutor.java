/*
 * Executor for the in-memory channels. It delays each message delivery by a per-message header and
 * runs every other task right away on the wrapped scheduled pool.
 */
package cn.com.torlario.udp.cloud.message.memory;

import cn.com.torlario.udp.cloud.message.constant.MessageConstants;
import cn.com.torlario.udp.cloud.message.util.MessageHeaderUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageHandlingRunnable;

public class MemoryExecutor implements Executor {
    private static final Logger log = LoggerFactory.getLogger(MemoryExecutor.class);
    private final ScheduledExecutorService executor;

    public MemoryExecutor(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public void execute(@NonNull Runnable command) {
        if (command instanceof MessageHandlingRunnable) {
            MessageHandlingRunnable handlingRunnable = (MessageHandlingRunnable) command;
            Message<?> message = handlingRunnable.getMessage();
            // A missing header means 0L, so there is no delay. A header of 5000 schedules the
            // handler 5000 ms later. A negative value runs as soon as possible, since
            // ScheduledExecutorService treats it like zero.
            Long delay = MessageHeaderUtils.header(message, MessageConstants.DELAY_HEADER, Long.class, 0L);
            log.debug("Memory queue，execute after delay :{} milliseconds.", delay);
            executor.schedule(command, delay, TimeUnit.MILLISECONDS);
        } else {
            executor.execute(command);
        }
    }
}
