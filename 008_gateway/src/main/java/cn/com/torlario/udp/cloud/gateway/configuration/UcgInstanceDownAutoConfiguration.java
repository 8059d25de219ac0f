/*
 * Wires UcgInstanceDownFilter to a UcgInstanceDownDepository that carries this instance's id. The
 * id starts as Spring Cloud's default instance id taken from the Environment. It is replaced with
 * host:port when service registration publishes InstancePreRegisteredEvent. The configuration
 * keeps a reference to the depository it built, and that field is the state shared between the
 * bean method and the listener; so the depository must exist before the event for the update to
 * land.
 */
package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.UcgAutoConfiguration;
import cn.com.torlario.udp.cloud.gateway.config.UcgInstanceDownConfig;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgInstanceDownDepository;
import cn.com.torlario.udp.cloud.gateway.filter.UcgInstanceDownFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.discovery.event.InstancePreRegisteredEvent;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.cloud.commons.util.IdUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;

/**
 * <p>Title: UcgInstanceDownAutoConfiguration</p>
 * <p>Description: 实例下线配置</p>
 */
@AutoConfigureAfter(UcgAutoConfiguration.class)
@ConditionalOnProperty(name = "udp.cloud.gateway.instance-down.enabled", matchIfMissing = true)
@EnableConfigurationProperties(UcgInstanceDownConfig.class)
public class UcgInstanceDownAutoConfiguration {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Set only by ucgInstanceDownDepository, and null until that method has run.
     */
    private UcgInstanceDownDepository depository;

    @Bean
    public UcgInstanceDownDepository ucgInstanceDownDepository(UcgInstanceDownConfig properties, Environment env) {
        // Passing false leaves the host IP out of the default id.
        String instanceId = IdUtils.getDefaultInstanceId(env, false);
        logger.info("[udp-cloud-gateway]: register instance id: {}", instanceId);
        depository = new UcgInstanceDownDepository(properties, instanceId);
        return depository;
    }

    @Bean
    public UcgInstanceDownFilter ucgInstanceDownFilter(UcgInstanceDownDepository ucgInstanceDownDepository) {
        logger.info("[udp-cloud-gateway]: register UcgInstanceDownFilter");
        return new UcgInstanceDownFilter(ucgInstanceDownDepository);
    }

    /**
     * 服务注册前按注册信息的主机和端口更新实例id
     */
    @EventListener(InstancePreRegisteredEvent.class)
    public void eventListener(InstancePreRegisteredEvent event) {
        Registration registration = event.getRegistration();
        // For example, host gw1 and port 8080 give gw1:8080, which replaces the startup id.
        String instanceId = registration.getHost() + ":" + registration.getPort();
        // If the depository bean was never built, the event is ignored and nothing is logged.
        if (depository != null) {
            logger.info("[udp-cloud-gateway]: register instance id: {}", instanceId);
            depository.setInstanceId(instanceId);
        }
    }

}
