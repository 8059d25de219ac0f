/*
 * Abstract base for gateway config beans that adds a JSON rendering of the bean through one shared
 * ObjectMapper.
 */
package cn.com.torlario.udp.cloud.gateway.config;

import cn.com.torlario.udp.cloud.commons.config.UcConfig;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * Description: 网关配置基类，enabled 默认开启
 */
public abstract class UcgConfig extends UcConfig {

	/**
	 * Sorting both bean properties and map keys means equal contents always give identical JSON
	 * text, so two renderings can be compared as plain strings.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true)
			.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

	/**
	 * 配置内容 JSON（属性按字母排序），失败时返回空串
	 */
	public String toJson() {
		try {
			return MAPPER.writeValueAsString(this);
		}
		catch (Exception e) {
			return "";
		}
	}
}
