/*
 * Answers "service.properties" as the data id it listens to, and logs the raw content given to
 * onLoad and onRefresh, each line tagged with that id.
 */
package cn.com.torlario.udp.example.service;

import cn.com.torlario.udp.cloud.commons.config.listener.UcConfigListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Logs the Nacos config service.properties as loaded at start and on each publish.
 */
@Component
public class LoggingConfigListener implements UcConfigListener {

	private static final Logger log = LoggerFactory.getLogger(LoggingConfigListener.class);

	@Override
	public String getDataId() {
		// A constant, so every call, and so every log line below, names the same data id.
		return "service.properties";
	}

	@Override
	public void onLoad(String configInfo) {
		log.info("config {} loaded: {}", getDataId(), configInfo);
	}

	@Override
	public void onRefresh(String configInfo) {
		log.info("config {} refreshed: {}", getDataId(), configInfo);
	}
}
