/*
 * Exposes the repeat-request settings by reading the config object on each call: the timestamp,
 * nonce and sign parameter names, the sign key, the cache time, paths and methods.
 */
package cn.com.torlario.udp.cloud.gateway.depositories;

import cn.com.torlario.udp.cloud.gateway.config.UcgRepeatRequestConfig;

import java.util.List;

import org.springframework.http.HttpMethod;

/**
 * 〈重复请求 仓库 〉
 */
public class UcgRepeatRequestDepository extends UcgDepository<UcgRepeatRequestConfig> {

    public UcgRepeatRequestDepository(UcgRepeatRequestConfig config) {
        super(config);
    }

    @Override
    public synchronized void reload() {
    }

    public String getTimestampName() {
        return ucgConfig.getTimestampName();
    }

    public String getNonceName() {
        return ucgConfig.getNonceName();
    }


    public String getSignName() {
        return ucgConfig.getSignName();
    }

    public long getCacheTimeMs() {
        return ucgConfig.getCacheTimeMs();
    }

    public String getSignKey() {
        return ucgConfig.getSignKey();
    }

    public List<String>  getPaths() {
        return ucgConfig.getPaths();
    }

    public List<HttpMethod>  getMethods() {
        return ucgConfig.getMethods();
    }
}
