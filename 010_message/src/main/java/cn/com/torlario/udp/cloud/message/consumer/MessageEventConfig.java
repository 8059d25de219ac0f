/*
 * Holds the per-event settings that the interceptor factories read when they build interceptors.
 * These are the event name, a concurrency limit that only takes effect above zero, and the maximum
 * consumer times, which defaults to 3.
 */
package cn.com.torlario.udp.cloud.message.consumer;

/**
 * <pre>
 * @description 消息事件配置类
 * </pre>
 */
public class MessageEventConfig {

    /**
     * 方法级
     * 消息事件名称，可单使用该值
     */
    private String event;


    /**
     * 方法级 并发限制，大于0时生效
     */
    private int concurrency;

    /**
     * 类级、方法级 最大重试次数 默认3次
     */
    private int maxConsumerTimes = 3;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    public int getMaxConsumerTimes() {
        return maxConsumerTimes;
    }

    public void setMaxConsumerTimes(int maxConsumerTimes) {
        this.maxConsumerTimes = maxConsumerTimes;
    }


}
