/*
 * Chooses the authentication checker for an OpenAPI client by asking each checker in list order
 * and returning the first whose match accepts it. When several match, the earlier entry wins; when
 * none does, null is returned and the caller must handle it.
 */
package cn.com.torlario.udp.cloud.gateway.openapi;

import cn.com.torlario.udp.cloud.gateway.config.UcgOpenApiConfig;

import java.util.List;

/**
 * 认证检测器工厂
 * @see UcgOpenApiAuthChecker
 */
public class UcgOpenApiAuthCheckerFactory {

    private final List<UcgOpenApiAuthChecker> checkers;

    public UcgOpenApiAuthCheckerFactory(List<UcgOpenApiAuthChecker> checkers) {
        this.checkers = checkers;
    }

    /**
     * 获取认证器
     * @param client 客户端信息
     * @return UcgOpenApiAuthChecker 未匹配时返回 null
     */
    public UcgOpenApiAuthChecker match(UcgOpenApiConfig.Client client) {
        for (UcgOpenApiAuthChecker checker : checkers) {
            if (checker.match(client)) {
                return checker;
            }
        }
        return null;
    }

}
