package cn.com.torlario.udp.cloud.gateway.actuate;

import io.micrometer.core.instrument.Tags;

import org.springframework.cloud.gateway.support.tagsprovider.GatewayTagsProvider;
import org.springframework.web.server.ServerWebExchange;

/**
 * @description 覆写注册耗时统计的tags
 **/
public class UcgHttpTagsProvider implements GatewayTagsProvider {

    @Override
    public Tags apply(ServerWebExchange serverWebExchange) {
        // The tag is the raw request path, so each distinct path gets its own tag value, up to the
        // cap that UcgMetricsConfiguration sets.
        String uri = serverWebExchange.getRequest().getPath().toString();
        return Tags.of("uri", uri);
    }
}
