package cn.com.torlario.udp.cloud.message.rule;

/**
 * 事件命令绑定/声明相关的服务 事件命令为; a.b.eventName (a为消息来源，b为消息接收端，eventName为消息标识，每一个事件与一个通信管道绑定)
 * 1. 通过事件作者约定的 eventName声明生产者或者消息消息管道，
 */
public interface MessageEventBindingService {

    /**
     * 创建事件通道
     *
     * @param event 消息事件
     * @param <T> {@link SubscribableChannel} 的子类
     * @return T
     */
    <T> T outputDeclareByEvent(String event, Class<T> clz);

    /**
     * 通过 通道名 声明生产者
     *
     * @param channelName 通道名
     * @param channelClazz {@link SubscribableChannel} 的子类
     * @param <T> T 类型
     * @return T
     */
    <T> T outputDeclareByChannel(String channelName, Class<T> channelClazz);

    /**
     * 通过事件声明的 通道 绑定到消息生产者
     *
     * @param event 消息事件
     * @param channel 通道
     */
    <T> void bindProducerByEvent(String event, T channel);

    /**
     * 通过 {@link #outputDeclareByEvent(String ,Class)}
     * 和 {@link #bindProducerByEvent(String, Object)}
     * 默认的实现，可根据需求重定以此方法
     *
     * @param event 事件
     * @param clz MessageChannel 的子类
     * @param <T> 泛型
     * @return T
     */
    default <T> T createAndBindProducerByEvent(String event, Class<T> clz) {
        // The output channel must exist before it can be bound. Overriding either abstract step
        // changes this default.
        T output = outputDeclareByEvent(event, clz);
        // Binding resolves the channel name from the event again, so it has to map to the same
        // name used at declaration.
        bindProducerByEvent(event, output);
        return output;
    }

    /**
     * 通过通道名，初始化消费者通道，{@code @StreamListener#destination} 为管道名
     *
     * @param channelName 管道名
     * @param channelClazz MessageChannel 的子类
     * @param <T> 具体的类型
     * @return 初始化的通道
     */
    <T> T inputDeclareByChannel(String channelName, Class<T> channelClazz);

    /**
     * 通过 declare 函数声明的消息通道，绑定到消息消费者，其中 inputChannelName 不能为空,
     * <pre>
     *
     * &#64;StreamListener(target = '此处放置的即为inputChannelName')
     * pubic void xxx(String msg) {}
     * </pre>
     *
     * @param channelName 消费者通道名 对应 {@link StreamListener#target()}
     * @param channel 通道
     */
    <T> void bindConsumerByChannel(String channelName, T channel);
}
