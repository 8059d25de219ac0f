/*
 * Supplies the path list for request body rewriting, read from the config on each call; reload has
 * no cached state to rebuild.
 */
package cn.com.torlario.udp.cloud.gateway.depositories;

import cn.com.torlario.udp.cloud.gateway.config.UcgRewriteRequestBodyConfig;

import java.util.List;

public class UcgRewriteRequestBodyDepository extends UcgDepository<UcgRewriteRequestBodyConfig> {

    public UcgRewriteRequestBodyDepository(UcgRewriteRequestBodyConfig ucgConfig) {
        super(ucgConfig);
    }

    @Override
    public void reload() {

    }


    public List<String>  getPaths() {
        return ucgConfig.getPaths();
    }
}
