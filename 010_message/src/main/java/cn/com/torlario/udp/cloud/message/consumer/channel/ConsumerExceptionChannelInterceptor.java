package cn.com.torlario.udp.cloud.message.consumer.channel;

import cn.com.torlario.udp.cloud.message.util.MessageChannelUtils;
import cn.com.torlario.udp.cloud.message.util.QueueAckUtils;

import java.util.Objects;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;

/**
 * <pre>
 * @description 消息消费 channel拦截器 当消息发送失败的时候执行
 *  用于消息确认机制
 * </pre>
 */
public class ConsumerExceptionChannelInterceptor implements ChannelInterceptor {

    /**
     * <pre>
     * @description nack消息
     * @param message 待发送的消息
     * @param channel 消息通道
     * @param sent 是否发送成功
     * @param ex 发送异常，仅在发送失败时有值
     * </pre>
     */
    @Override
    public void afterSendCompletion(Message<?> message, MessageChannel channel, boolean sent, Exception ex) {
        // 仅处理 sendMessage过程异常，其他异常地方处理已处理ack状态
        // 将未处理的消息 作消息确认 处理
        if (!sent && Objects.nonNull(ex) && MessageChannelUtils.isConsumerChannel(channel)) {
            // ack nack处理
            QueueAckUtils.nack(message, false);
        }
    }
}
