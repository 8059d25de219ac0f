/*
 * Holds the release strategy parsed from one JSON content string and answers lookups on it:
 * blue-green and gray condition lists, the condition with id "basicCondition" in each, and routes
 * by id. The constructor publishes the object through a static field, so getInstance can reach it
 * without injection.
 */
package cn.com.torlario.udp.cloud.gateway.depositories;

import cn.com.torlario.udp.cloud.gateway.config.UcgReleaseStrategyConfig;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * 〈发布策略 仓库 〉
 */
public class UcgReleaseStrategyDepository extends UcgDepository<UcgReleaseStrategyConfig> {

    /** 默认条件的ID */
    private static final String BASIC_CONDITION = "basicCondition";

    private static UcgReleaseStrategyDepository instance;

    private UcgReleaseStrategyEntity ucgReleaseStrategyEntity;

    /**
     * ObjectMapper是线程安全的，建议设置为 classes field，而不是方法内局部变量
     *
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public UcgReleaseStrategyDepository(UcgReleaseStrategyConfig ucgConfig) {
        super(ucgConfig);
        // Unknown JSON fields are ignored rather than failing the whole parse.
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The most recently constructed instance is the one getInstance returns.
        UcgReleaseStrategyDepository.instance = this;
    }

    @Override
    public synchronized void reload() {
        String content = ucgConfig.getContent();
        // Empty content keeps the previous entity. Content that fails to parse sets it to null,
        // after which every lookup returns an empty list or null.
        if (!StringUtils.isEmpty(content)) {
            ucgReleaseStrategyEntity = jsonParse(content, UcgReleaseStrategyEntity.class);
        }
    }

    @Override
    public <U> U jsonParse(String json, Class<U> clazz) {
        try {
            return objectMapper.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            logger.error(e.getMessage(), e);
        }
        // Reached only after a JsonProcessingException has been logged.
        return null;
    }

    public static UcgReleaseStrategyDepository getInstance() {
        return instance;
    }

    public List<UcgReleaseStrategyEntity.BlueGreenCondition>  getBlueGreenConditions() {
        // An empty list stands in for a missing strategy or a missing list, so callers can iterate
        // without null checks.
        if (ucgReleaseStrategyEntity == null || ucgReleaseStrategyEntity.getBlueGreenConditions() == null) {
            return Collections.emptyList();
        }
        return ucgReleaseStrategyEntity.getBlueGreenConditions();
    }

    public UcgReleaseStrategyEntity.BlueGreenCondition getBasicBlueGreenCondition() {
        // First condition whose id is "basicCondition", or null if there is none.
        return getBlueGreenConditions().stream().filter(bc -> BASIC_CONDITION.equals(bc.getId()))
                .findFirst().orElse(null);
    }

    public List<UcgReleaseStrategyEntity.GrayCondition>  getGrayConditions() {
        if (ucgReleaseStrategyEntity == null || ucgReleaseStrategyEntity.getGrayConditions() == null) {
            return Collections.emptyList();
        }
        return ucgReleaseStrategyEntity.getGrayConditions();
    }

    public UcgReleaseStrategyEntity.GrayCondition getBasicGrayCondition() {
        return getGrayConditions().stream().filter(gc -> BASIC_CONDITION.equals(gc.getId()))
                .findFirst().orElse(null);
    }

    public UcgReleaseStrategyEntity.Route getRoute(String id) {
        // Returns null for an empty id, no loaded strategy or no routes; otherwise the first route
        // with an equal id.
        if (StringUtils.isEmpty(id) || ucgReleaseStrategyEntity == null || ucgReleaseStrategyEntity.getRoutes() == null) {
            return null;
        }
        for (UcgReleaseStrategyEntity.Route route : ucgReleaseStrategyEntity.getRoutes()) {
            if (id.equals(route.getId())) {
                return route;
            }
        }
        return null;
    }


}
