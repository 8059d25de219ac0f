/*
 * Registers the in-memory messaging beans: a scheduled pool built from MessageTaskProperties, a
 * MemoryExecutor wrapping that pool, a MemoryProvisioningProvider, and a MemoryBinder assembled
 * from the provider, the executor and an optional ConfirmChannel. DependsOn forces the pool to
 * exist before the executor and the provider before the binder.
 */
package cn.com.torlario.udp.cloud.message.config.memory;

import cn.com.torlario.udp.cloud.message.constant.MessageConstants;
import cn.com.torlario.udp.cloud.message.memory.MemoryBinder;
import cn.com.torlario.udp.cloud.message.memory.MemoryExecutor;
import cn.com.torlario.udp.cloud.message.memory.MemoryProvisioningProvider;
import cn.com.torlario.udp.cloud.message.persistent.ConfirmChannel;
import cn.com.torlario.udp.cloud.message.util.BindingUtils;

import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;

/**
 * MemoryBinderService AutoConfiguration
 *
 **/
@EnableConfigurationProperties({
        MessageTaskProperties.class
})
public class MemoryBinderServiceAutoConfiguration {

    public static final String MEMORY_PROVIDER_NAME = "memoryProvider";

    // Registered under MEMORY_POOL_EXECUTOR so the executor bean below can select it by qualifier;
    // the pool is built by BindingUtils from MEMORY_POOL_NAME and the bound task settings.
    @Bean(MessageConstants.MEMORY_POOL_EXECUTOR)
    public ScheduledExecutorService memoryPoolExecutor(MessageTaskProperties messageTaskProperties) {
        return BindingUtils.getScheduledExecutorService(MessageConstants.MEMORY_POOL_NAME, messageTaskProperties);
    }

    // Skipped when a MemoryExecutor bean already exists, so an application can supply its own; the
    // qualifier picks this pool even if other ScheduledExecutorService beans are present.
    @Bean
    @ConditionalOnMissingBean
    @DependsOn(MessageConstants.MEMORY_POOL_EXECUTOR)
    public MemoryExecutor messageExecutor(@Qualifier(MessageConstants.MEMORY_POOL_EXECUTOR) ScheduledExecutorService scheduledExecutorService) {
        return new MemoryExecutor(scheduledExecutorService);
    }


    @Bean
    @DependsOn(MEMORY_PROVIDER_NAME)
    public MemoryBinder memoryBinder(MemoryProvisioningProvider provisioningProvider,
                                     @Autowired(required = false) ConfirmChannel confirmChannel,
                                     MemoryExecutor memoryExecutor) {
        return new MemoryBinder(new String[0], provisioningProvider, confirmChannel, memoryExecutor);
    }


    // The bean name must equal MEMORY_PROVIDER_NAME because memoryBinder's DependsOn refers to it
    // by that name.
    @Bean(MEMORY_PROVIDER_NAME)
    public MemoryProvisioningProvider memoryProvider() {
        return new MemoryProvisioningProvider();
    }
}
