/*
 * Holds the parts of a message event (producer, consumer, action, business id, delay and a typed
 * body), with setters that return the same instance so calls can be chained after of(body).
 * MqPublisher.resolveEvent joins producer, consumer and action with dots to form the event name.
 * The publish methods read bizId, body and delay from the event.
 */
package cn.com.torlario.udp.cloud.message;

/**
 * 快速构建消息事件
 *
 */
public class MessageEvent<T> {

    private String producer;
    private String consumer;
    private String action;
    private String bizId;
    /**
     * Starts at 0 so an event built without setDelay still carries a delay. Keep it non-null,
     * because MqPublisher unboxes it into a long parameter.
     */
    private Long delay = 0L;
    private T body;

    public MessageEvent() {

    }

    public MessageEvent(T body) {
        this.body = body;
    }

    /**
     * B is inferred from the argument, so of("x") yields a MessageEvent<String> with only the body
     * set.
     */
    public static <B> MessageEvent<B> of(B body) {
        return new MessageEvent<>(body);
    }

    public String getProducer() {
        return producer;
    }

    public MessageEvent<T> setProducer(String producer) {
        this.producer = producer;
        return this;
    }

    public String getConsumer() {
        return consumer;
    }

    public MessageEvent<T> setConsumer(String consumer) {
        this.consumer = consumer;
        return this;
    }

    public String getAction() {
        return action;
    }

    public MessageEvent<T> setAction(String action) {
        this.action = action;
        return this;
    }

    public String getBizId() {
        return bizId;
    }

    public MessageEvent<T> setBizId(String bizId) {
        this.bizId = bizId;
        return this;
    }

    public T getBody() {
        return body;
    }

    public MessageEvent<T> setBody(T body) {
        this.body = body;
        return this;
    }

    public Long getDelay() {
        return delay;
    }

    public MessageEvent<T> setDelay(Long delay) {
        this.delay = delay;
        return this;
    }

    @Override
    public String toString() {
        return "MessageEvent{" +
            "producer='" + producer + '\'' +
            ", consumer='" + consumer + '\'' +
            ", action='" + action + '\'' +
            ", bizId='" + bizId + '\'' +
            ", delay=" + delay +
            ", body=" + body +
            '}';
    }
}
