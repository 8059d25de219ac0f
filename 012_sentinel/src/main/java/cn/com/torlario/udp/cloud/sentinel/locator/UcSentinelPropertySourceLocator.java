/*
 * Builds a bootstrap property source of Sentinel settings unless `udp.cloud.sentinel.enabled` is
 * exactly the string "false". `locate` first adds four defaults, each only for a key the
 * environment leaves unset. Then, if the Nacos config and Sentinel Nacos datasource classes are
 * both loadable, it adds flow, degrade and system rule datasources that reuse the Nacos config
 * connection settings. The map is logged at trace level with passwords masked and returned as one
 * `MapPropertySource`.
 */
package cn.com.torlario.udp.cloud.sentinel.locator;

import com.alibaba.cloud.sentinel.datasource.RuleType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.bootstrap.config.PropertySourceLocator;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.util.StringUtils;

/**
 * @description: sentinel初始化
 *
 */
@Order(100)
public class UcSentinelPropertySourceLocator implements PropertySourceLocator {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final String ENABLE_KEY = "udp.cloud.sentinel.enabled";

	private static final String SOURCE_NAME = "udp-cloud-sentinel.properties";

	private static final String FALSE_NAME = "false";

	@Override
	public PropertySource<?> locate(Environment env) {
		String enabled = env.getProperty(ENABLE_KEY);
		// Only the exact lowercase "false" disables this, so unset, "FALSE" or "no" all go on. A
		// null return adds no property source at all.
		if (FALSE_NAME.equals(enabled)) {
			return null;
		}

		// Insertion order is kept, so the trace log lists keys in the order they were added: the
		// defaults, then flow, degrade and system.
		Map<String, Object> map = new LinkedHashMap<>();

		setSentinelDefault(env, map);
		if (supportNacos()) {
			setSentinelDataSource(env, map);
		}

		StringBuilder msg = new StringBuilder(SOURCE_NAME);
		// The message is built even when trace is off, and the mask covers the three datasource
		// password keys.
		for (String key : map.keySet()) {
			// 密码不输出到日志
			Object value = key.endsWith(".password") ? "******" : map.get(key);
			msg.append("\n").append(key).append("=").append(value);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("[udp-cloud]: {}", msg);
		}

		logger.info("[udp-cloud]: set sentinel config");
		return new MapPropertySource(SOURCE_NAME, map);
	}

	/**
	 * Returns false if either class fails to load, so both Nacos jars must be present for the
	 * datasource keys to be added.
	 */
	private boolean supportNacos() {
		try {
			Class.forName("com.alibaba.cloud.nacos.NacosConfigProperties");
			Class.forName("com.alibaba.csp.sentinel.datasource.nacos.NacosDataSource");
			return true;
		} catch (ClassNotFoundException e) {
		}
		return false;
	}

	/**
	 * A default is written only when `getProperty` returns null. A key set to an empty value is
	 * not null, so it is kept as the user wrote it. The defaults are stored as Boolean objects,
	 * not strings.
	 */
	private void setSentinelDefault(Environment environment, Map<String, Object> params) {

		// http请求方式规则
		String httpMethodSpecify = environment.getProperty("spring.cloud.sentinel.http-method-specify");
		if (httpMethodSpecify == null) {
			params.put("spring.cloud.sentinel.http-method-specify", Boolean.TRUE);
		}

		// web上下文统一
		String webContextUnify = environment.getProperty("spring.cloud.sentinel.web-context-unify");
		if (webContextUnify == null) {
			params.put("spring.cloud.sentinel.web-context-unify", Boolean.FALSE);
		}

		// feign sentinel
		String feignSentinelEnabled = environment.getProperty("feign.sentinel.enabled");
		if (feignSentinelEnabled == null) {
			params.put("feign.sentinel.enabled", Boolean.TRUE);
		}

		// sentinel health
		String healthSentinelEnabled = environment.getProperty("management.health.sentinel.enabled");
		if (healthSentinelEnabled == null) {
			params.put("management.health.sentinel.enabled", Boolean.FALSE);
		}
	}

	/**
	 * Each connection value tries the config-specific key first and falls back to the shared
	 * `spring.cloud.nacos.*` key when the first resolves to blank text. For example, with no
	 * `config.server-addr` and no `nacos.server-addr`, the server address becomes localhost:8848.
	 */
	private void setSentinelDataSource(Environment environment, Map<String, Object> params) {
		String serverAddr = environment.resolvePlaceholders("${spring.cloud.nacos.config.server-addr:}");
		if (!StringUtils.hasText(serverAddr)) {
			serverAddr = environment.resolvePlaceholders("${spring.cloud.nacos.server-addr:localhost:8848}");
		}

		String username = environment.resolvePlaceholders("${spring.cloud.nacos.config.username:}");
		if (!StringUtils.hasText(username)) {
			username = environment.resolvePlaceholders("${spring.cloud.nacos.username:}");
		}

		String password = environment.resolvePlaceholders("${spring.cloud.nacos.config.password:}");
		if (!StringUtils.hasText(password)) {
			password = environment.resolvePlaceholders("${spring.cloud.nacos.password:}");
		}

		String group = environment.resolvePlaceholders("${spring.cloud.nacos.config.group:}");
		if (!StringUtils.hasText(group)) {
			group = "DEFAULT_GROUP";
		}

		// Namespace has no fallback and is left out entirely when blank.
		String namespace = environment.resolvePlaceholders("${spring.cloud.nacos.config.namespace:}");

		// With no application name, the data ids start with a bare dash, such as
		// "-udp-service-flow-in.json".
		String appName = environment.resolvePlaceholders("${spring.application.name:}");

		Map<String, Object> flow = new LinkedHashMap<>();
		Map<String, Object> degrade = new LinkedHashMap<>();
		Map<String, Object> systemSentinel = new LinkedHashMap<>();
		// A key is set to blank text rather than left missing, so the fallback default is not used
		// and the address can still come out empty.
		if (StringUtils.hasText(serverAddr)) {
			flow.put("spring.cloud.sentinel.datasource.flow.nacos.server-addr", serverAddr);
			degrade.put("spring.cloud.sentinel.datasource.degrade.nacos.server-addr", serverAddr);
			systemSentinel.put("spring.cloud.sentinel.datasource.system.nacos.server-addr", serverAddr);
		}

		if (StringUtils.hasText(username)) {
			flow.put("spring.cloud.sentinel.datasource.flow.nacos.username", username);
			degrade.put("spring.cloud.sentinel.datasource.degrade.nacos.username", username);
			systemSentinel.put("spring.cloud.sentinel.datasource.system.nacos.username", username);
		}

		if (StringUtils.hasText(password)) {
			flow.put("spring.cloud.sentinel.datasource.flow.nacos.password", password);
			degrade.put("spring.cloud.sentinel.datasource.degrade.nacos.password", password);
			systemSentinel.put("spring.cloud.sentinel.datasource.system.nacos.password", password);
		}

		// The group was given DEFAULT_GROUP above if blank, so this test always passes and
		// group-id is always written.
		if (StringUtils.hasText(group)) {
			flow.put("spring.cloud.sentinel.datasource.flow.nacos.group-id", group);
			degrade.put("spring.cloud.sentinel.datasource.degrade.nacos.group-id", group);
			systemSentinel.put("spring.cloud.sentinel.datasource.system.nacos.group-id", group);
		}

		if (StringUtils.hasText(namespace)) {
			flow.put("spring.cloud.sentinel.datasource.flow.nacos.namespace", namespace);
			degrade.put("spring.cloud.sentinel.datasource.degrade.nacos.namespace", namespace);
			systemSentinel.put("spring.cloud.sentinel.datasource.system.nacos.namespace", namespace);
		}

		// Rule types are stored as `RuleType` enum values rather than strings.
		flow.put("spring.cloud.sentinel.datasource.flow.nacos.rule-type", RuleType.FLOW);
		degrade.put("spring.cloud.sentinel.datasource.degrade.nacos.rule-type", RuleType.DEGRADE);
		systemSentinel.put("spring.cloud.sentinel.datasource.system.nacos.rule-type", RuleType.SYSTEM);

		// For an application named "order", this gives "order-udp-service-flow-in.json".
		flow.put("spring.cloud.sentinel.datasource.flow.nacos.data-id", appName + "-udp-service-flow-in.json");
		degrade.put("spring.cloud.sentinel.datasource.degrade.nacos.data-id",
				appName + "-udp-service-degrade-out.json");
		systemSentinel.put("spring.cloud.sentinel.datasource.system.nacos.data-id",
				appName + "-udp-service-system.json");

		// All three prefixes are distinct, so no key overwrites another. These keys are added
		// without checking the environment, unlike the defaults.
		params.putAll(flow);
		params.putAll(degrade);
		params.putAll(systemSentinel);
	}

}
