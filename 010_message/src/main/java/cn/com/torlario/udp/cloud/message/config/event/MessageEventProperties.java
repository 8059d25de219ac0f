/*
 * Binds settings under udp.message.event: the memory list handed to the default strategy, the
 * consumer thread-pool config, a global maximum consume count defaulting to 3, and per-event
 * overrides keyed by event name. The memory list and the pool config are final and have no
 * setters, so binding fills the existing instances rather than replacing them.
 */
package cn.com.torlario.udp.cloud.message.config.event;

import cn.com.torlario.udp.cloud.message.constant.PoolConfig;
import cn.com.torlario.udp.cloud.message.consumer.MessageEventConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = MessageEventProperties.MESSAGE_EVENT_PREFIX)
public class MessageEventProperties {

	public static final String MESSAGE_EVENT_PREFIX = "udp.message.event";

	/**
	 * memory 绑定类型的配置，交由 DefaultMessageEventStrategy 使用
     */
	private final List<String> memory = new ArrayList<>();

	/**
	 * 消费者线程池配置
	 */
	@NestedConfigurationProperty
	private final PoolConfig consumer = new PoolConfig();

	/**
	 * Copied into every event config as its default; a non-zero per-event value replaces it when
	 * the configs are merged.
	 */
	private int maxConsumerTimes = 3;


	/**
	 * 针对 event 类型独立配置参数
	 */
	private Map<String, MessageEventConfig> events = new HashMap<>();


	public List<String> getMemory() {
		return memory;
	}

	public PoolConfig getConsumer() {
		return consumer;
	}


	public int getMaxConsumerTimes() {
		return maxConsumerTimes;
	}

	public void setMaxConsumerTimes(int maxConsumerTimes) {
		this.maxConsumerTimes = maxConsumerTimes;
	}

	/**
	 * Looked up by exact event name for each handler; events with no entry keep the handler
	 * defaults and this global maximum.
	 */
	public Map<String, MessageEventConfig> getEvents() {
		return events;
	}

	public void setEvents(Map<String, MessageEventConfig> events) {
		this.events = events;
	}
}
