/*
 * Turns event names of the form producer.consumer.eventName into Channel descriptors and copies
 * them into Spring Cloud Stream binding properties. resolveChannel parses an event once per
 * direction and caches the result by event in a producer or consumer map, and also by channel name
 * in channelCache. fillBindingRule later looks the channel up by that name and writes its
 * destination and binder type into BindingServiceProperties. Events that match a configured ant
 * pattern become memory-type channels with an extra suffix. For any channel name, resolveChannel
 * must run before fillBindingRule.
 */
package cn.com.torlario.udp.cloud.message.rule.impl;

import cn.com.torlario.udp.cloud.message.constant.MessageConstants;
import cn.com.torlario.udp.cloud.message.exception.MessageException;
import cn.com.torlario.udp.cloud.message.rule.MessageEventStrategy;
import cn.com.torlario.yusp.commons.util.Predicates;
import cn.com.torlario.yusp.commons.util.StringUtils;
import cn.com.torlario.yusp.commons.util.collection.CollectionUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.cloud.stream.config.BindingProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.util.AntPathMatcher;

/**
 * 默认的事件管道分发实现
 */
public class DefaultMessageEventStrategy implements MessageEventStrategy {
    private static final String CHANNEL_SPLIT_FLAG = "-";
    static final String MEMORY_SUFFIX = CHANNEL_SPLIT_FLAG + "mem";
    private static final String PUBLISH_SUBSCRIBABLE_EXCHANGE = "udp-all";
    /**
     * Segments are separated by '.', so in a memory pattern '*' matches one event part and '**'
     * any number of parts; "a.*.*" matches "a.b.c" but not "x.b.c".
     */
    private static final AntPathMatcher ANT_PATH_MATCHER = new AntPathMatcher(".");
    /**
     * Keyed by channel name, or by the raw event when it cannot be parsed; events that yield the
     * same name, such as "x.b.c" and "y.b.d" on the producer side, all get the Channel first
     * stored for that name.
     */
    final Map<String, Channel> channelCache = new ConcurrentHashMap<>();

    final BindingServiceProperties bindingServiceProperties;

    private final Logger log = LoggerFactory.getLogger(DefaultMessageEventStrategy.class);

    /**
     * 生产者通道缓存
     */
    private final Map<String, Channel> producerEventChannelCache = new ConcurrentHashMap<>();

    /**
     * 消费者通道缓存
     */
    private final Map<String, Channel> consumerEventChannelCache = new ConcurrentHashMap<>();

    /**
     * 那些需要绑定为内存
     */
    private Predicate<String> memoryPredicate = Predicates.alwaysFalse();

    public DefaultMessageEventStrategy(List<String> memories, BindingServiceProperties bindingServiceProperties) {
        this.bindingServiceProperties = bindingServiceProperties;
        initMemoryPrefix(memories);
    }

    /**
     * 初始化为MEMORY 模式的 模式 {@link Predicate}
     *
     * @param memories 待初始化的内存模式集合
     */
    void initMemoryPrefix(List<String> memories) {
        // When nonEmpty is false the predicate stays as it is; otherwise the patterns are ORed, so
        // an event matching any one of them is memory-type.
        if (CollectionUtils.nonEmpty(memories)) {
            memoryPredicate = memories.stream().map(this::ant).reduce((left, right) -> Predicates.or(left, right))
                    .orElse(Predicates.alwaysFalse());
        }
    }

    Predicate<String> ant(String pattern) {
        return path -> ANT_PATH_MATCHER.match(pattern, path);
    }

    @Override
    public Channel resolveChannel(String event, boolean producer) {
        if (StringUtils.isEmpty(event)) {
            throw new MessageException("event cannot be null.");
        }
        return producer ? resolveOutputChannel(event) : resolveInputChannel(event);
    }

    /**
     * 输入通道 -in
     *
     * @param event 事件 对应 {@link BindingProperties#destination}
     * @return channel
     */
    protected synchronized Channel resolveInputChannel(String event) {
        // Both resolve methods lock the same instance, so two threads cannot build a Channel for
        // one event at the same time; putIfAbsent still returns any value already present.
        Channel channel = consumerEventChannelCache.get(event);
        if (channel != null) {
            return channel;
        }
        channel = assemblyDestination(event, false);
        return Optional.ofNullable(consumerEventChannelCache.putIfAbsent(event, channel)).orElse(channel);
    }

    /**
     * 输出通道 -out
     *
     * @param event 事件 对应 {@link BindingProperties#destination}
     * @return channel
     */
    protected synchronized Channel resolveOutputChannel(String event) {
        Channel channel = producerEventChannelCache.get(event);
        if (channel != null) {
            return channel;
        }
        channel = assemblyDestination(event, true);
        return Optional.ofNullable(producerEventChannelCache.putIfAbsent(event, channel)).orElse(channel);
    }

    /**
     * 依据event 和 producer构建输入通道是-in还是-out缓存
     *
     * @param event 约定的事件名,规则 a.b.c
     * @param producer 是该事件的生产者还是消费者
     * @return 管道信息缓存
     */
    protected Channel assemblyDestination(String event, boolean producer) {
        // Example: "a.b.c" as producer gives destination "b" and name "b-out", and as consumer
        // "b-in". A consumer of "all" gives destination "udp-all" and name "udp-all-in". A memory
        // match adds "-mem" and type "memory".
        String suffix = producer ? MessageConstants.OUTPUT_SUFFIX : MessageConstants.INPUT_SUFFIX;
        Channel channel = new Channel();
        // step 1: 解析管道名称
        String destination = resolveDestination(event, channel);
        // A malformed event keeps its raw text as the name, with no destination or type, so
        // fillBindingRule sets neither a destination nor a binder for it.
        if (destination == null) {
            log.error("Not Match spec format,please use 'a.b.c'.");
            channel.setName(event);
            return Optional.ofNullable(channelCache.putIfAbsent(event, channel)).orElse(channel);
        }
        channel.setDestination(destination);
        log.debug("parse event:{} channel name.", event);
        String name = this.name(channel, producer);
        name = name + suffix;
        // 判断是否为 内存模式
        if (matchMemory(event)) {
            channel.setType(MessageConstants.BINDER_TYPE_MEMORY);
            name = name + MEMORY_SUFFIX;
        }
        channel.setName(name);
        // If another event already produced this name, the earlier Channel is returned and this
        // one, with its producer and consumer fields, is discarded.
        return Optional.ofNullable(channelCache.putIfAbsent(name, channel)).orElse(channel);
    }

    /**
     * 解析通道,确定 destination
     *
     * @param event 事件 格式形式 a.b.c
     * @return destination，解析未成功时返回null
     */
    protected String resolveDestination(String event, Channel channel)  {
        // String.split drops trailing empty parts, so "a.b." yields two words and is rejected,
        // like "a.b" or "a.b.c.d".
        String[] words = event.split("\\.");
        if (words.length != 3) {
            log.error("Event [{}]is not format,please use 'a.b.eventName' Format", event);
            return null;
        }
        String consumer = words[1];
        String producer = words[0];
        channel.setProducer(producer);
        channel.setConsumer(consumer);

        // A consumer equal to PUBLISH_SUBSCRIBABLE_FLAG, ignoring case, sends every such event to
        // the one shared exchange instead of a per-consumer destination.
        if (MessageConstants.PUBLISH_SUBSCRIBABLE_FLAG.equalsIgnoreCase(consumer)) {
            log.debug("Event[{}] is publish subscribable mode.", event);
            channel.setName(PUBLISH_SUBSCRIBABLE_EXCHANGE);
            channel.setPublishSubscribable(true);
            return PUBLISH_SUBSCRIBABLE_EXCHANGE;
        }
        channel.setName(consumer);
        return consumer;
    }

    /**
     * 通道的destination的要与事件消费者同名
     *
     * @param channel 通道拼装的缓存
     * @param producer 是生产者还是消费者
     * @return name
     */
    protected String name(Channel channel, boolean producer) {
        // Returns the name resolveDestination stored; the producer flag is not consulted here, and
        // assemblyDestination appends the direction suffix.
        return channel.getName();
    }

    /**
     * 使用 {@link DefaultMessageEventStrategy#memoryPredicate} 判断
     * 指定命令是否需要在内存中
     *
     * @param event 事件
     * @return 内存模式返回true, 否则false
     */
    boolean matchMemory(String event) {
        return memoryPredicate.test(event);
    }

    /**
     * 通过通道的名字，获取绑定的通道缓存信息
     *
     * @param channelName 管道缓存
     * @return 通道缓存
     */
    Channel resolveChannelFromName(String channelName) {
        return channelCache.get(channelName);
    }

    /**
     * 将规则和当前的绑定规则绑定
     *
     * @param channelName 通道名
     * @param producer 是生产者还是消费者
     */
    @Override
    public void fillBindingRule(String channelName, boolean producer) {
        // Null unless assemblyDestination stored this name; in that case, building
        // channel::getDestination below throws a NullPointerException.
        Channel channel = resolveChannelFromName(channelName);
        Map<String, BindingProperties> bindingPropertiesMap = bindingServiceProperties.getBindings();
        // A binding that is absent from configuration is created empty so the rule can fill it.
        BindingProperties bindingProperties = bindingPropertiesMap.computeIfAbsent(channelName, channelKey -> new BindingProperties());
        PropertyMapper map = PropertyMapper.get();
        // The parsed destination is written only when the configured one is empty or equals the
        // channel name; a configured destination "custom" is kept, while an unset one becomes the
        // parsed consumer.
        map.from(channel::getDestination)
                .whenNonNull()
                .when(des -> StringUtils.isEmpty(bindingProperties.getDestination())
                        || StringUtils.equals(bindingProperties.getDestination(), channelName))
                .to(bindingProperties::setDestination);
        log.debug("Override channel[{}] binder type:{}.", channelName, channel.getType());
        // The binder is set whenever the Channel has a type, which assemblyDestination sets only
        // for memory matches, and it replaces any binder configured for this binding.
        map.from(channel::getType)
                .whenNonNull()
                .to(bindingProperties::setBinder);
    }
}
