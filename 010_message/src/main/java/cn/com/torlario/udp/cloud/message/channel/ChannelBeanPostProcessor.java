/*
 * Hooks run on each channel after it is created. The defaults return the channel unchanged, so
 * implementations override only the side they need.
 */
package cn.com.torlario.udp.cloud.message.channel;

/**
 * input/output 创建post处理器
 */
public interface ChannelBeanPostProcessor {
    default <T> T postProcessInputAfterCreate(String name, T input) {
        return input;
    }

    default <T> T postProcessOutputAfterCreate(String name, T output) {
        return output;
    }
}
