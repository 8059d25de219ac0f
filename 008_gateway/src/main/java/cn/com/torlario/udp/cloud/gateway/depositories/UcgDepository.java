/*
 * Serves as the base for holders backed by config. At startup and on each onRefresh, it hashes the
 * config's JSON with MD5 and calls the subclass's reload only when that hash differs from the last
 * one that reloaded successfully. Subclasses read settings through ucgConfig and use jsonParse to
 * turn rule strings into objects.
 */
package cn.com.torlario.udp.cloud.gateway.depositories;

import cn.com.torlario.udp.cloud.commons.util.UcCryptoUtils;
import cn.com.torlario.udp.cloud.gateway.config.UcgConfig;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UcgDepository<T extends UcgConfig> {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	protected String md5 = "";

	protected T ucgConfig;

	protected UcgDepository(T ucgConfig) {
		this.ucgConfig = ucgConfig;
	}

	@PostConstruct
	public void init() {
		onRefresh();
	}

	public void onRefresh() {
		String newMd5 = UcCryptoUtils.toHexString(UcCryptoUtils.md5(ucgConfig.toJson()));
		if (md5.equals(newMd5)) {
			return;
		}
		// Stored only after a reload that did not throw, so a failed content is tried again.
		this.reload();
		md5 = newMd5;
		logger.trace("[udp-cloud-gateway]: refreshed depository -> {}", getName());
	}

	public <U> U jsonParse(String json, Class<U> clazz) {
		try {
			// Malformed JSON yields null instead of an exception, so every caller must check for
			// null. A new ObjectMapper is built on each call.
			return new ObjectMapper().readValue(json, clazz);
		} catch (JsonProcessingException e) {
			return null;
		}
	}

	public boolean isEnabled() {
		return ucgConfig.isEnabled();
	}

	public abstract void reload();

	public String getName() {
		return this.getClass().getSimpleName();
	}

}
