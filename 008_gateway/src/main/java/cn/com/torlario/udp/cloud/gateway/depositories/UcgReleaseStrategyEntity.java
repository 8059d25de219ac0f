/*
 * Data model for a release strategy, read from UcgReleaseStrategyConfig's content string.
 * Blue-green and gray conditions each pair an expression with target route ids, and the routes
 * list gives each id its content string, so a condition's target is found by matching its ids
 * against Route.id. A blue-green condition names one version route and one region route, while a
 * gray condition gives each route id a weight.
 */
package cn.com.torlario.udp.cloud.gateway.depositories;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 发布策略内容：蓝绿条件、灰度条件与路由（id 对应 content，content 为服务到版本或区域的 JSON）
 */
public class UcgReleaseStrategyEntity {

    /**
     * All three lists start empty, so they stay non-null unless a setter passes null.
     */
    private List<BlueGreenCondition> blueGreenConditions = new ArrayList<>();

    private List<GrayCondition> grayConditions = new ArrayList<>();

    private List<Route> routes = new ArrayList<>();

    public List<BlueGreenCondition> getBlueGreenConditions() {
        return blueGreenConditions;
    }

    public void setBlueGreenConditions(List<BlueGreenCondition> blueGreenConditions) {
        this.blueGreenConditions = blueGreenConditions;
    }

    public List<GrayCondition> getGrayConditions() {
        return grayConditions;
    }

    public void setGrayConditions(List<GrayCondition> grayConditions) {
        this.grayConditions = grayConditions;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public void setRoutes(List<Route> routes) {
        this.routes = routes;
    }

    /**
     * 蓝绿条件，versionId / regionId 为路由 id
     */
    public static class BlueGreenCondition {

        private String id;

        /**
         * Kept as raw text. Nothing in this class evaluates it.
         */
        private String expression;

        /**
         * This field and regionId each name one Route id. Either may be null when unset.
         */
        private String versionId;

        private String regionId;

        /**
         * A primitive boolean, so it defaults to false when absent.
         */
        private boolean faultTolerant;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getExpression() {
            return expression;
        }

        public void setExpression(String expression) {
            this.expression = expression;
        }

        public String getVersionId() {
            return versionId;
        }

        public void setVersionId(String versionId) {
            this.versionId = versionId;
        }

        public String getRegionId() {
            return regionId;
        }

        public void setRegionId(String regionId) {
            this.regionId = regionId;
        }

        public boolean isFaultTolerant() {
            return faultTolerant;
        }

        public void setFaultTolerant(boolean faultTolerant) {
            this.faultTolerant = faultTolerant;
        }
    }

    /**
     * 灰度条件，versionId / regionId 为路由 id 到权重
     */
    public static class GrayCondition {

        private String id;

        private String expression;

        /**
         * Maps route id to weight, for example {"v1": 90, "v2": 10}. It has no default, so it is
         * null when absent, unlike the lists above. No total for the weights is enforced here.
         */
        private Map<String, Integer> versionId;

        /**
         * Same shape as versionId, but for region routes.
         */
        private Map<String, Integer> regionId;

        /**
         * A primitive boolean, so it defaults to false when absent.
         */
        private boolean faultTolerant;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getExpression() {
            return expression;
        }

        public void setExpression(String expression) {
            this.expression = expression;
        }

        public Map<String, Integer> getVersionId() {
            return versionId;
        }

        public void setVersionId(Map<String, Integer> versionId) {
            this.versionId = versionId;
        }

        public Map<String, Integer> getRegionId() {
            return regionId;
        }

        public void setRegionId(Map<String, Integer> regionId) {
            this.regionId = regionId;
        }

        public boolean isFaultTolerant() {
            return faultTolerant;
        }

        public void setFaultTolerant(boolean faultTolerant) {
            this.faultTolerant = faultTolerant;
        }
    }

    /**
     * 路由
     */
    public static class Route {

        /**
         * Matched against the versionId and regionId values of the conditions.
         */
        private String id;

        /**
         * JSON text kept unparsed, for example {"svc-a": "1.0"}, mapping a service to a version or
         * region.
         */
        private String content;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
