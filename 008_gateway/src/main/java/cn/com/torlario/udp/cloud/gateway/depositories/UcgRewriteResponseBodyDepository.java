/*
 * Supplies the path list for response body rewriting, read from the config on each call; reload
 * has no cached state to rebuild.
 */
package cn.com.torlario.udp.cloud.gateway.depositories;

import cn.com.torlario.udp.cloud.gateway.config.UcgRewriteResponseBodyConfig;

import java.util.List;

public class UcgRewriteResponseBodyDepository extends UcgDepository<UcgRewriteResponseBodyConfig> {

    public UcgRewriteResponseBodyDepository(UcgRewriteResponseBodyConfig ucgConfig) {
        super(ucgConfig);
    }

    @Override
    public void reload() {

    }

    public List<String>  getPaths() {
        return ucgConfig.getPaths();
    }
}
