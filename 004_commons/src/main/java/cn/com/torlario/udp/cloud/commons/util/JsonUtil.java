/*
 * Parses JSON into a generic target type with one shared mapper and turns parse failures into
 * null.
 */
package cn.com.torlario.udp.cloud.commons.util;

import java.io.IOException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Description: JSON 工具类
 *
 */
public class JsonUtil {

	/**
	 * Shared by all calls and never reconfigured after creation, which keeps concurrent use of
	 * ObjectMapper sound.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	/**
	 * JSON 转对象，非法 JSON 返回 null
	 */
	public static <T> T toObject(String json, TypeReference<T> type) {
		try {
			// Invalid JSON and the JSON literal null both give null, so callers cannot tell them
			// apart.
			return OBJECT_MAPPER.readValue(json, type);
		}
		catch (IOException e) {
			return null;
		}
	}
}
