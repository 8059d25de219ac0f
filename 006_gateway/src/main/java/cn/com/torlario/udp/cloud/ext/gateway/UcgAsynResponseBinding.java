/*
 * Declares the output message channel, bound under the name ucgAsyncResponse, that carries
 * asynchronous call results.
 */
package cn.com.torlario.udp.cloud.ext.gateway;

import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;

/**
 * 异步调用结果响应的消息交换通道定义
 */
public interface UcgAsynResponseBinding {
    String NAME = "ucgAsyncResponse";

    @Output(NAME)
    MessageChannel output();
}
