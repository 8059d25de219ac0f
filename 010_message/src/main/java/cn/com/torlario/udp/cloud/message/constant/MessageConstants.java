/*
 * Collects names shared across the message module: message header keys, the udp.message property
 * prefixes, Spring Cloud Stream and Rabbit binder property keys paired with default values, bean
 * names, channel naming pieces, error codes and interceptor orders. The class is final with a
 * private constructor, so it is never instantiated.
 */
package cn.com.torlario.udp.cloud.message.constant;

import org.springframework.core.Ordered;

public final class MessageConstants {

    /**
     * The first MSG_TRACE_CHANNELS pattern, virtual-*, is this flag followed by CHANNEL_SPLIT, so
     * such channels are left out of tracing.
     */
    public static final String VIRTUAL_CHANNEL_FLAG = "virtual";

    public static final String BIZ_KEY_HEADER = "bizKey";
    public static final String PERSIST_HEADER = "persist";
    public static final String MSG_ID_HEADER = "msgId";
    public static final String REQUEST_SEQ_HEADER = "requestSeq";
    public static final String EVENT_HEADER = "eventName";
    /**
     * Each consumer-side header is the producer-side name with a C_ prefix; the manual flags take
     * MANUAL_RETRY_TRUE or MANUAL_RETRY_FALSE as values.
     */
    public static final String MANUAL_FLAG_HEADER = "RY_MANUAL";
    public static final String CONSUMER_MANUAL_HEADER = "C_RY_MANUAL";
    public static final String RETRY_TIMES_HEADER = "RY_TIMES";
    public static final String CONSUMER_RETRY_TIMES_HEADER = "C_RY_TIMES";
    public static final String MANUAL_RETRY_TRUE = "Y";
    public static final String MANUAL_RETRY_FALSE = "N";
    public static final String DELAY_HEADER = "delayMill";

    public static final String MESSAGE_PREFIX = "udp.message";

    /**
     * Resolves to udp.message.task, the prefix MessageTaskProperties binds.
     */
    public static final String TASK_PROPERTIES = MESSAGE_PREFIX + ".task";

    public static final String YU_MESSAGE_PROPERTY_SOURCES = "YuMessagePropertySources";

    /**
     * 业务数据
     */
    public static final String MESSAGE_GLOBAL_PREFIX = "spring.cloud.stream.default";


    /**
     * 底层数据（队列等）
     */
    public static final String MESSAGE_GLOBAL_RABBIT_PREFIX = "spring.cloud.stream.rabbit.default";

    /**
     * Key and value are paired: setting this key to rabbit-broker names it as Spring Cloud
     * Stream's default binder.
     */
    public static final String PROP_MESSAGE_DEFAULT_BINDER_KEY = "spring.cloud.stream.default-binder";
    public static final String PROP_MESSAGE_DEFAULT_BINDER_VALUE = "rabbit-broker";

    /**
     * Expands to spring.cloud.stream.default.group; the Rabbit keys below expand the same way, for
     * example MSG_DLQ_AUTO_BIND_KEY becomes
     * spring.cloud.stream.rabbit.default.consumer.auto-bind-dlq.
     */
    public static final String MESSAGE_GLOBAL_GROUP = MESSAGE_GLOBAL_PREFIX + ".group";

    public static final String MESSAGE_GLOBAL_PRODUCER_ERROR_ENABLED = MESSAGE_GLOBAL_PREFIX + ".producer.error-channel-enabled";

    public static final String MESSAGE_GLOBAL_RABBIT_PRODUCER_CONFIRM = MESSAGE_GLOBAL_RABBIT_PREFIX + ".producer.confirm-ack-channel";

    public static final String MESSAGE_GLOBAL_RABBIT_CONSUMER_ACK = MESSAGE_GLOBAL_RABBIT_PREFIX + ".consumer.acknowledge-mode";

    public static final String MESSAGE_GLOBAL_RABBIT_CONSUMER_PREFIX = MESSAGE_GLOBAL_RABBIT_PREFIX + ".consumer";

    public static final String MSG_DLQ_AUTO_BIND_KEY = MESSAGE_GLOBAL_RABBIT_CONSUMER_PREFIX + ".auto-bind-dlq";
    public static final boolean MSG_DLQ_AUTO_BIND_VAL = true;

    public static final String MSG_DLQ_DEAD_LETTER_EXCHANGE_KEY = MESSAGE_GLOBAL_RABBIT_CONSUMER_PREFIX + ".dlq-dead-letter-exchange";
    /**
     * Both the queue and its DLQ dead-letter to the udp-errors exchange, and the dead-letter queue
     * is named udp-errors.dlq.
     */
    public static final String MSG_DLQ_DEAD_LETTER_EXCHANGE_VAL = "udp-errors";

    public static final String MSG_DEAD_LETTER_EXCHANGE_KEY = MESSAGE_GLOBAL_RABBIT_CONSUMER_PREFIX + ".dead-letter-exchange";
    public static final String MSG_DEAD_LETTER_EXCHANGE_VAL = "udp-errors";

    public static final String MSG_DEAD_LETTER_QUEUE_NAME_KEY = MESSAGE_GLOBAL_RABBIT_CONSUMER_PREFIX + ".dead-letter-queue-name";
    public static final String MSG_DEAD_LETTER_QUEUE_NAME_VAL = "udp-errors.dlq";

    public static final String MSG_REPUBLISH_TO_DLQ_KEY = MESSAGE_GLOBAL_RABBIT_CONSUMER_PREFIX + ".republish_to_dlq";
    public static final boolean MSG_REPUBLISH_TO_DLQ_VAL = true;

    public static final String MSG_TRACING_CONFIG_KEY = "spring.sleuth.integration.patterns";
    /**
     * Patterns are checked in order: the two negated entries exclude virtual-* and
     * hystrixStreamOutput* channels before the final * matches every other channel.
     */
    public static final String[] MSG_TRACE_CHANNELS = new String[]{"!virtual-*", "!hystrixStreamOutput*", "*"};


    /**
     * One name shared by the pool bean definition and the qualifier that injects it, so the two
     * stay in step.
     */
    public static final String MEMORY_POOL_EXECUTOR = "memoryPoolExecutor";
    public static final String CONFIRM_CHANNEL = "confirmChannel";

    /**
     * Passed to BindingUtils together with the task properties when the memory pool is built.
     */
    public static final String MEMORY_POOL_NAME = "memory-send-";


    public static final String INPUT_SUFFIX = "-in";
    public static final String OUTPUT_SUFFIX = "-out";
    public static final String EVENT_SPLIT = ".";
    public static final String CHANNEL_SPLIT = "-";
    public static final String CONSUMER_SUFFIX = "-consumer";
    public static final String BINDER_TYPE_MEMORY = "memory";
    public static final String PUBLISH_SUBSCRIBABLE_FLAG = "all";

    public static final String MQ_C_001 = "MQ_C_001";
    public static final String MQ_C_002 = "MQ_C_002";

    /**
     * HIGHEST_PRECEDENCE is Integer.MIN_VALUE, so this is MIN_VALUE + 50, far below
     * CONCURRENCY_LIMIT_INTERCEPTOR_ORDER's 10; under Ordered sorting lower values come first,
     * putting this interceptor ahead of the concurrency limit.
     */
    public static final int DB_RECORD_INTERCEPTOR_ORDER = Ordered.HIGHEST_PRECEDENCE + 50;

    public static final int CONCURRENCY_LIMIT_INTERCEPTOR_ORDER = 10;

    private MessageConstants() {
    }
}
