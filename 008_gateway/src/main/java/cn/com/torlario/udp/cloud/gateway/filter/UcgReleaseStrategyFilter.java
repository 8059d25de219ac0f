/*
 * Routes each request to a release target when the depository's switch is on, and passes the
 * target to later filters as request headers. Cookies, query parameters and headers are merged
 * into one flat map, and conditions are tried against it in a fixed order: blue-green conditions,
 * a basic blue-green fallback, gray conditions, then a basic gray fallback. The first that applies
 * names a version or region route id; gray conditions draw that id at random by weight.
 * buildExchange looks up the route, escapes its content and writes it, with a fault-tolerant flag,
 * into request headers.
 */
package cn.com.torlario.udp.cloud.gateway.filter;

import cn.com.torlario.udp.cloud.commons.constant.ReleaseStrategyConstant;
import cn.com.torlario.udp.cloud.commons.util.UcUtils;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgReleaseStrategyDepository;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgReleaseStrategyEntity;
import cn.com.torlario.udp.cloud.gateway.util.ExpressionResolver;
import cn.hutool.core.lang.WeightRandom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * @fileName: UcgReleaseStrategyFilter.java
 * @description: 版本发布策略过滤器（蓝绿、灰度）
 */
public class UcgReleaseStrategyFilter implements UcgFilter {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Passed as the prefix argument to ExpressionResolver.eval for every blue-green and gray
     * expression, with the merged request parameters.
     */
    private static final String EXPRESSION_PREFIX = "H";

    /**
     * Supplies the switch, both condition lists, both basic conditions and the route lookup used
     * on each request.
     */
    private final UcgReleaseStrategyDepository ucgReleaseStrategyDepository;

    public UcgReleaseStrategyFilter(UcgReleaseStrategyDepository ucgReleaseStrategyDepository) {
        this.ucgReleaseStrategyDepository = ucgReleaseStrategyDepository;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        //过滤开关
        if (!ucgReleaseStrategyDepository.isEnabled()) {
            return chain.filter(exchange);
        }
        //获取参数
        Map<String, String> params = getParams(exchange);
        //蓝绿部署
        List<UcgReleaseStrategyEntity.BlueGreenCondition> blueGreenConditions = ucgReleaseStrategyDepository.getBlueGreenConditions();
        // First match wins: conditions are tried in list order, and the first whose expression
        // evaluates true decides the headers.
        for (UcgReleaseStrategyEntity.BlueGreenCondition blueGreenCondition : blueGreenConditions) {
            String expression = blueGreenCondition.getExpression();
            // A null or empty expression is skipped, not evaluated, so such a condition can never
            // match.
            if (StringUtils.isEmpty(expression)) {
                continue;
            }
            if (ExpressionResolver.eval(expression, EXPRESSION_PREFIX, params)) {
                if (logger.isTraceEnabled()) {
                    logger.trace("[udp-cloud-gateway]: UcgReleaseStrategyFilter match to blueGreenCondition, versionId: {}, regionId: {}", blueGreenCondition.getVersionId(), blueGreenCondition.getRegionId());
                }
                return chain.filter(addHeaders(exchange, blueGreenCondition));
            }
        }
        //蓝绿部署基础版本
        UcgReleaseStrategyEntity.BlueGreenCondition basicBlueGreenCondition = ucgReleaseStrategyDepository.getBasicBlueGreenCondition();
        // A non-null basic blue-green condition takes every request that no blue-green expression
        // matched, so the gray steps below are then never reached.
        if (basicBlueGreenCondition != null) {
            if (logger.isTraceEnabled()) {
                logger.trace("[udp-cloud-gateway]: UcgReleaseStrategyFilter match to basicBlueGreenCondition, versionId: {}, regionId: {}", basicBlueGreenCondition.getVersionId(), basicBlueGreenCondition.getRegionId());
            }
            return chain.filter(addHeaders(exchange, basicBlueGreenCondition));
        }
        //灰度发布
        List<UcgReleaseStrategyEntity.GrayCondition> grayConditions = ucgReleaseStrategyDepository.getGrayConditions();
        // Gray conditions are reached only when no basic blue-green condition exists.
        for (UcgReleaseStrategyEntity.GrayCondition grayCondition : grayConditions) {
            String expression = grayCondition.getExpression();
            if (StringUtils.isEmpty(expression)) {
                continue;
            }
            if (ExpressionResolver.eval(expression, EXPRESSION_PREFIX, params)) {
                if (logger.isTraceEnabled()) {
                    logger.trace("[udp-cloud-gateway]: UcgReleaseStrategyFilter match to grayCondition, versionId: {}, regionId: {}", grayCondition.getVersionId(), grayCondition.getRegionId());
                }
                return chain.filter(addHeaders(exchange, grayCondition));
            }
        }
        //灰度发布基础版本
        UcgReleaseStrategyEntity.GrayCondition basicGrayCondition = ucgReleaseStrategyDepository.getBasicGrayCondition();
        // The basic gray condition takes every request that no gray expression matched.
        if (basicGrayCondition != null) {
            if (logger.isTraceEnabled()) {
                logger.trace("[udp-cloud-gateway]: UcgReleaseStrategyFilter match to basicGrayCondition, versionId: {}, regionId: {}", basicGrayCondition.getVersionId(), basicGrayCondition.getRegionId());
            }
            return chain.filter(addHeaders(exchange, basicGrayCondition));
        }
        // Nothing applied, so the exchange goes on without release headers.
        return chain.filter(exchange);
    }

    /**
     * A non-empty version id wins and is sent under the version header; only when it is null or
     * empty is the region id used, under the region header.
     */
    private ServerWebExchange addHeaders(ServerWebExchange exchange, UcgReleaseStrategyEntity.BlueGreenCondition blueGreenCondition) {
        String versionId = blueGreenCondition.getVersionId();
        String regionId = blueGreenCondition.getRegionId();
        boolean faultTolerant = blueGreenCondition.isFaultTolerant();
        ServerWebExchange ret;
        if (!StringUtils.isEmpty(versionId)) {
            ret = buildExchange(exchange, versionId, faultTolerant, UcUtils.UDP_VERSION_HEADER);
        } else {
            ret = buildExchange(exchange, regionId, faultTolerant, UcUtils.UDP_REGION_HEADER);
        }
        // buildExchange returns null when the id has no route; the original exchange is then kept
        // unchanged.
        return ret != null ? ret : exchange;
    }

    /**
     * Gray targets are maps from route id to weight, and one id is drawn from them per request.
     */
    private ServerWebExchange addHeaders(ServerWebExchange exchange, UcgReleaseStrategyEntity.GrayCondition grayCondition) {
        Map<String, Integer> versionIdMap = grayCondition.getVersionId();
        Map<String, Integer> regionIdMap = grayCondition.getRegionId();
        boolean faultTolerant = grayCondition.isFaultTolerant();
        ServerWebExchange ret;
        // The version map is used whenever it is non-null, even if empty; the region map is used
        // only when the version map is null.
        if (versionIdMap != null) {
            ret = buildExchange(exchange, weightRandom(versionIdMap), faultTolerant, UcUtils.UDP_VERSION_HEADER);
        } else {
            ret = buildExchange(exchange, weightRandom(regionIdMap), faultTolerant, UcUtils.UDP_REGION_HEADER);
        }
        return ret != null ? ret : exchange;
    }

    /**
     * Returns a copy of the exchange whose request carries the route content under headerName plus
     * the fault-tolerant flag, or null when the id has no route.
     */
    private ServerWebExchange buildExchange(ServerWebExchange exchange, String routeId, boolean faultTolerant, String headerName) {
        UcgReleaseStrategyEntity.Route route = ucgReleaseStrategyDepository.getRoute(routeId);
        if (route == null) {
            return null;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("[udp-cloud-gateway]: UcgReleaseStrategyFilter add headers, {}: {}, {}: {}", headerName, route.getContent(), UcUtils.UDP_FAULT_TOLERANT_HEADER, faultTolerant);
        }
        String encodedRoute = route.getContent();
        // The JSON start and end tokens are swapped for their encoded forms before the content
        // goes into a header; null content stays null.
        if (encodedRoute != null) {
            encodedRoute = encodedRoute.replace(ReleaseStrategyConstant.JSON_TOKEN_START, ReleaseStrategyConstant.JSON_TOKEN_START_ENCODED).replace(ReleaseStrategyConstant.JSON_TOKEN_END, ReleaseStrategyConstant.JSON_TOKEN_END_ENCODED);
        }
        ServerHttpRequest request = exchange.getRequest().mutate()
                .header(headerName, encodedRoute)
                .header(UcUtils.UDP_FAULT_TOLERANT_HEADER, String.valueOf(faultTolerant))
                .build();
        return exchange.mutate().request(request).build();
    }

    /**
     * Cookies go in first, then query parameters, then headers. On a name clash a header overrides
     * a query parameter, which overrides a cookie, and only the first value of each multi-valued
     * name is kept.
     */
    private Map<String, String> getParams(ServerWebExchange exchange) {
        Map<String, String> params = new HashMap<>(16);
        HttpHeaders headers = exchange.getRequest().getHeaders();
        MultiValueMap<String, String> queryParams = exchange.getRequest().getQueryParams();
        MultiValueMap<String, HttpCookie> cookies = exchange.getRequest().getCookies();
        cookies.toSingleValueMap().forEach((name, cookie) -> params.put(name, cookie.getValue()));
        params.putAll(queryParams.toSingleValueMap());
        params.putAll(headers.toSingleValueMap());
        return params;
    }

    /**
     * Draws one key with probability proportional to its weight: for {v1:90, v2:10}, v1 comes back
     * about nine times in ten.
     */
    private String weightRandom(Map<String, Integer> map) {
        WeightRandom<String> weightRandom = new WeightRandom<>();
        map.forEach(weightRandom::add);
        return weightRandom.next();
    }

    /**
     * Returns 10149, below the 10200 and 10300 used by the retry filters.
     */
    public int getOrder() {
        return 10149;
    }

}
