/*
 * Decides from a channel's component name whether it belongs to the consuming side.
 */
package cn.com.torlario.udp.cloud.message.util;

import cn.com.torlario.udp.cloud.message.constant.MessageConstants;

import org.springframework.integration.support.context.NamedComponent;
import org.springframework.messaging.MessageChannel;

/**
 * MessageChannel 工具.
 */
public final class MessageChannelUtils {
    /**
     * Built from the shared input suffix, so the memory variant is always that suffix followed by
     * -mem.
     */
    private static final String MEMORY_INPUT_SUFFIX = MessageConstants.INPUT_SUFFIX + "-mem";

    private MessageChannelUtils() {
    }

    /**
     * 是否消费端通道：名称以 -in 或 -in-mem 结尾.
     *
     * @param channel 通道.
     * @return 消费端通道时为 true.
     */
    public static boolean isConsumerChannel(MessageChannel channel) {
        // A channel with no component name, either because it is not a NamedComponent or because
        // its name is null, never counts as a consumer channel.
        if (!(channel instanceof NamedComponent)) {
            return false;
        }
        String name = ((NamedComponent) channel).getComponentName();
        return name != null && (name.endsWith(MessageConstants.INPUT_SUFFIX) || name.endsWith(MEMORY_INPUT_SUFFIX));
    }
}
