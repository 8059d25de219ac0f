package cn.com.torlario.udp.cloud.gateway.uaa;

import cn.com.torlario.udp.cloud.gateway.config.UcgUaaAuthConfig;

import java.util.Map;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * 认证检查器接口
 */
public interface UcgUaaAuthChecker {
    /**
     * 预认证
     * @param request 请求
     * @param config 认证配置
     * @return 返回 Context或null
     */
    Map<String, String> checkToken(ServerHttpRequest request, UcgUaaAuthConfig config);

}
