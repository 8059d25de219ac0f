/*
 * At startup, loads the content of every registered UcConfigListener's data ID from Nacos and then
 * subscribes each listener to later changes. It runs after the Nacos config auto-configuration,
 * only when a NacosConfigManager bean exists, and unless udp.cloud.config.nacos.enabled is set to
 * false. A UcConfigNacosHandler wraps the Nacos config service. The group comes from
 * UcConfigNacosProperties, and a null group lets the handler use the Nacos group instead.
 */
package cn.com.torlario.udp.cloud.config.nacos;

import cn.com.torlario.udp.cloud.commons.config.listener.UcConfigListener;

import com.alibaba.cloud.nacos.NacosConfigAutoConfiguration;
import com.alibaba.cloud.nacos.NacosConfigManager;
import com.alibaba.cloud.nacos.NacosConfigProperties;
import com.alibaba.nacos.api.exception.NacosException;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@AutoConfigureAfter(NacosConfigAutoConfiguration.class)
@EnableConfigurationProperties({UcConfigNacosProperties.class})
@ConditionalOnBean({NacosConfigManager.class})
@ConditionalOnProperty(
    name = {"udp.cloud.config.nacos.enabled"},
    matchIfMissing = true
)
public class UcConfigNacosAutoConfiguration {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private NacosConfigManager nacosConfigManager;
    @Autowired
    private NacosConfigProperties nacosConfigProperties;
    // Not required, so this stays null when no listener beans exist, and initialisation then only
    // logs completion.
    @Autowired(required = false)
    private List<UcConfigListener> ucConfigListeners;
    @Autowired
    private UcConfigNacosProperties ucConfigNacosProperties;

    // Runs once, after all fields above are injected, so the Nacos manager and properties are
    // available here.
    @PostConstruct
    public void ucConfigSourceNacosInit() {
        UcConfigNacosHandler nacosConfigHandler = new UcConfigNacosHandler(this.nacosConfigManager, this.nacosConfigProperties);

        // One try covers the whole loop: a NacosException for one listener skips the remaining
        // listeners and the "finished" log, and is only logged, so startup continues.
        try {
            if (this.ucConfigListeners != null) {
                String group = this.ucConfigNacosProperties.getGroup();
                // a blank group falls back to the Nacos default group
                if (group == null || "".equals(group.trim())) {
                    // Null is the signal the handler checks; for example a group of "  " becomes
                    // null and the NacosConfigProperties group is used.
                    group = null;
                }

                for (UcConfigListener ls : this.ucConfigListeners) {
                    String config = nacosConfigHandler.getConfig(ls.getDataId(), group);
                    // The current content is delivered through onLoad before the listener is
                    // registered, so onRefresh only follows an initial load.
                    ls.onLoad(config);
                    nacosConfigHandler.addListener(ls.getDataId(), group, ls);
                }
            }

            this.logger.info("[udp-cloud-config]: nacos configSource load finished");
        } catch (NacosException e) {
            this.logger.error("[udp-cloud-config]: nacos configSource load error", e);
        }

    }
}
