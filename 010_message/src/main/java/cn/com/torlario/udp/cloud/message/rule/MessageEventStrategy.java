/*
 * Contract for mapping a dotted event name to a message channel, on the producing or the consuming
 * side, and for writing that channel's destination and binder type into the binding settings.
 * Channel carries the result: its name, destination, binder type, producer and consumer, and a
 * publish-subscribe flag.
 */
package cn.com.torlario.udp.cloud.message.rule;

/**
 * 事件与消息通道之间的映射策略
 */
public interface MessageEventStrategy {

    /**
     * 解析事件对应的通道
     *
     * @param event    事件，格式 a.b.c
     * @param producer 生产者(true)还是消费者(false)
     * @return 通道信息
     */
    Channel resolveChannel(String event, boolean producer);

    /**
     * 将通道的 destination 与 binder 类型写入绑定配置
     *
     * @param channelName 通道名
     * @param producer    生产者(true)还是消费者(false)
     */
    void fillBindingRule(String channelName, boolean producer);

    /**
     * 通道信息
     */
    class Channel {
        /**
         * Every field starts unset, as null strings and a false flag, so a strategy has to fill in
         * whatever its callers will read.
         */
        private String name;
        private String destination;
        /**
         * binder 类型，如 memory；为空时使用默认 binder
         */
        private String type;
        private String producer;
        private String consumer;
        private boolean publishSubscribable;

        /**
         * The explicit no-argument constructor lets a Channel be created empty and then filled
         * through its setters.
         */
        public Channel() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDestination() {
            return destination;
        }

        public void setDestination(String destination) {
            this.destination = destination;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getProducer() {
            return producer;
        }

        public void setProducer(String producer) {
            this.producer = producer;
        }

        public String getConsumer() {
            return consumer;
        }

        public void setConsumer(String consumer) {
            this.consumer = consumer;
        }

        public boolean isPublishSubscribable() {
            return publishSubscribable;
        }

        public void setPublishSubscribable(boolean publishSubscribable) {
            this.publishSubscribable = publishSubscribable;
        }
    }
}
