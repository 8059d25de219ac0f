/*
 * Replaces parts of the Ribbon and Feign load-balancing setup with custom beans when Ribbon and
 * Feign are on the classpath and udp.cloud.load-balancer-enabled is not set to false. It is
 * ordered before the stock Ribbon and Feign-Ribbon auto-configurations so its beans take their
 * place. It supplies a properties factory, a primary caching Feign load-balancer factory and a
 * refresh handler. It then routes every EnvironmentChangeEvent to that handler so Ribbon client
 * state can be rebuilt after configuration changes.
 */
package cn.com.torlario.udp.cloud.lb;

import cn.com.torlario.udp.cloud.lb.feign.UcCachingSpringLoadBalancerFactory;
import cn.com.torlario.udp.cloud.lb.ribbon.UcRibbonRefreshEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.netflix.ribbon.RibbonAutoConfiguration;
import org.springframework.cloud.netflix.ribbon.RibbonClient;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.netflix.ribbon.UcPropertiesFactory;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.cloud.openfeign.ribbon.FeignRibbonClientAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.context.event.EventListener;

@ConditionalOnClass({RibbonClient.class, FeignClient.class})
@ConditionalOnProperty(name = "udp.cloud.load-balancer-enabled", matchIfMissing = true)
@AutoConfigureBefore({
        RibbonAutoConfiguration.class,
        FeignRibbonClientAutoConfiguration.class
})
public class UcLoadBalancerAutoConfiguration {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 支持配置文件设置Ribbon属性
     */
    @Bean
    public UcPropertiesFactory propertiesFactory() {
        return new UcPropertiesFactory();
    }

    @Bean
    @Primary
    public CachingSpringLoadBalancerFactory cachingLBClientFactory(SpringClientFactory factory) {
        logger.info("[udp-cloud]: register UcCachingSpringLoadBalancerFactory");
        return new UcCachingSpringLoadBalancerFactory(factory);
    }

    // Set when this class builds the handler bean; otherwise looked up on the first event.
    private UcRibbonRefreshEventHandler ribbonRefreshEventHandler;

    @Autowired
    private ObjectProvider<UcRibbonRefreshEventHandler> ribbonRefreshEventHandlers;

    @Bean
    @ConditionalOnMissingBean
    public UcRibbonRefreshEventHandler ucRibbonRefreshEventHandler() {
        ribbonRefreshEventHandler = new UcRibbonRefreshEventHandler();
        logger.info("[udp-cloud]: register UcRibbonRefreshEventHandler");
        return ribbonRefreshEventHandler;
    }

    /**
     * 监听EnvironmentChangeEvent事件，通知负载均衡器重置设定
     *
     * @param event the event to respond to
     */
    @EventListener(classes = EnvironmentChangeEvent.class)
    public void handleRibbonRefreshEvent(EnvironmentChangeEvent event) {
        // The lazy lookup covers a handler defined elsewhere; if none exists at all,
        // getIfAvailable returns null and the event is ignored.
        if (ribbonRefreshEventHandler == null) {
            ribbonRefreshEventHandler = ribbonRefreshEventHandlers.getIfAvailable();
        }
        if (ribbonRefreshEventHandler != null) {
            ribbonRefreshEventHandler.exec(event);
        }
    }

}
