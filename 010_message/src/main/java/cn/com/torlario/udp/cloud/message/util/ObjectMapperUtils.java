/*
 * Holds one lazily created Jackson ObjectMapper, taken from the Spring context when a bean exists
 * or built fresh otherwise, and offers null-tolerant JSON conversion on top of it.
 */
package cn.com.torlario.udp.cloud.message.util;

import cn.com.torlario.yusp.commons.util.StringUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * json static and singleton.
 */
public class ObjectMapperUtils {

    private static volatile ObjectMapper INSTANCE;

    private static synchronized void init() {
        if (INSTANCE == null) {
            // Needs SpringContextUtils to hold a context already, since getBeanProvider checks for
            // it first.
            INSTANCE = SpringContextUtils.getBeanProvider(ObjectMapper.class).getIfAvailable(ObjectMapper::new);
        }
    }

    public static ObjectMapper instance() {
        // The unsynchronised first check on the volatile field keeps later calls lock-free; init
        // re-checks under the class lock.
        if (INSTANCE == null) {
            init();
        }
        return INSTANCE;
    }

    public static String toJson(Object object) {
        if (object == null) {
            return null;
        }
        try {
            return instance().writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T toObject(String json, Class<T> classType) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return instance().readValue(json, classType);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
