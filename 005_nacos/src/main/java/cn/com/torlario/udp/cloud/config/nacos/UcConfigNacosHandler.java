/*
 * Wraps the Nacos ConfigService taken from a NacosConfigManager to read a config and subscribe to
 * its changes. Both methods replace a null group with the group from NacosConfigProperties. Reads
 * use the timeout from those properties. Pushed updates reach a UcConfigListener through its
 * onRefresh method.
 */
package cn.com.torlario.udp.cloud.config.nacos;

import cn.com.torlario.udp.cloud.commons.config.listener.UcConfigListener;

import com.alibaba.cloud.nacos.NacosConfigManager;
import com.alibaba.cloud.nacos.NacosConfigProperties;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.AbstractSharedListener;
import com.alibaba.nacos.api.exception.NacosException;

public class UcConfigNacosHandler {
    private final NacosConfigProperties properties;
    /**
     * Stays null when the constructor receives no manager.
     */
    private ConfigService configService;

    public UcConfigNacosHandler(NacosConfigManager nacosConfigManager, NacosConfigProperties properties) {
        this.properties = properties;
        if (nacosConfigManager != null) {
            this.configService = nacosConfigManager.getConfigService();
        }

    }

    public String getConfig(String dataId, String group) throws NacosException {
        if (group == null) {
            group = this.properties.getGroup();
        }

        return this.configService.getConfig(dataId, group, this.properties.getTimeout());
    }

    public void addListener(String dataId, String group, UcConfigListener cl) throws NacosException {
        if (group == null) {
            group = this.properties.getGroup();
        }

        // Adapts the UcConfigListener to Nacos: of the data ID, group and new content passed to
        // innerReceive, only the content is forwarded.
        AbstractSharedListener listener = new AbstractSharedListener() {
            public void innerReceive(String dataId, String group, String configInfo) {
                cl.onRefresh(configInfo);
            }
        };
        // Stores the data ID and group in the shared listener, which passes them on to
        // innerReceive when a change arrives.
        listener.fillContext(dataId, group);
        this.configService.addListener(dataId, group, listener);
    }
}
