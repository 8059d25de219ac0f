package cn.com.torlario.udp.cloud.sentinel.feign;

import com.alibaba.cloud.sentinel.feign.SentinelFeign;

import feign.Feign;

/**
 * Sentinel 保护的 Feign.Builder，交由 Spring Cloud Alibaba 的 SentinelFeign 构建
 */
public final class UcSentinelFeign {

    private UcSentinelFeign() {
    }

    public static Feign.Builder builder() {
        return SentinelFeign.builder();
    }
}
