/*
 * Wires the request-body decryption filter and the response-body encryption filter. It is active
 * only when SentinelReactorTransformer is on the classpath and
 * udp.cloud.gateway.body-decrypt.enabled is not false; an absent property counts as on.
 * UcgBodyDecryptConfig is bound and wrapped in one UcgBodyDecryptDepository, and both filters
 * receive that same depository, UcgBodyProcess and UcgBodyProcessSwitch, so the two directions
 * share keys and path settings. The processing beans are defaults that back off when the
 * application defines its own, and UcgBodyOtherProcess is fed into the default UcgBodyProcess. It
 * is ordered after UcgAutoConfiguration.
 */
package cn.com.torlario.udp.cloud.gateway.configuration;

import cn.com.torlario.udp.cloud.gateway.UcgAutoConfiguration;
import cn.com.torlario.udp.cloud.gateway.config.UcgBodyDecryptConfig;
import cn.com.torlario.udp.cloud.gateway.depositories.UcgBodyDecryptDepository;
import cn.com.torlario.udp.cloud.gateway.filter.UcgBodyDecryptFilter;
import cn.com.torlario.udp.cloud.gateway.filter.UcgBodyEncryptResponseFilter;
import cn.com.torlario.udp.cloud.gateway.filter.ciphertext.UcgBodyOtherProcess;
import cn.com.torlario.udp.cloud.gateway.filter.ciphertext.UcgBodyOtherProcessImplDefault;
import cn.com.torlario.udp.cloud.gateway.filter.ciphertext.UcgBodyProcess;
import cn.com.torlario.udp.cloud.gateway.filter.ciphertext.UcgBodyProcessImplDefault;
import cn.com.torlario.udp.cloud.gateway.filter.ciphertext.UcgBodyProcessSwitch;
import cn.com.torlario.udp.cloud.gateway.filter.ciphertext.UcgBodyProcessSwitchImplDefault;

import com.alibaba.csp.sentinel.adapter.reactor.SentinelReactorTransformer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * <p>Title: UcgBodyDecryptAutoConfiguration</p>
 * <p>Description: 报文加解密配置</p>
 */
@AutoConfigureAfter(UcgAutoConfiguration.class)
@ConditionalOnClass(SentinelReactorTransformer.class)
@ConditionalOnProperty(name = "udp.cloud.gateway.body-decrypt.enabled", matchIfMissing = true)
@EnableConfigurationProperties(UcgBodyDecryptConfig.class)
public class UcgBodyDecryptAutoConfiguration {

    /**
     * Protected, and built from getClass(), so a subclass logs under its own runtime class name.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Unlike the other beans here it has no missing-bean condition, so this depository is created
     * whenever the class is active.
     */
    @Bean
    public UcgBodyDecryptDepository ucgBodyDecryptDepository(UcgBodyDecryptConfig config) {
        return new UcgBodyDecryptDepository(config);
    }

    /**
     * Backs off if the context already holds a UcgBodyDecryptFilter, and then the registration
     * line is not logged either.
     */
    @Bean
    @ConditionalOnMissingBean
    public UcgBodyDecryptFilter ucgBodyDecryptFilter(UcgBodyDecryptDepository depository,
                                                     UcgBodyProcess ucgBodyProcess,
                                                     UcgBodyProcessSwitch ucgBodyProcessSwitch) {
        logger.info("[udp-cloud-gateway]: register UcgBodyDecryptFilter");
        return new UcgBodyDecryptFilter(depository, ucgBodyProcess, ucgBodyProcessSwitch);
    }

    /**
     * Backs off the same way for UcgBodyEncryptResponseFilter. It receives the same three
     * collaborators as the decrypt filter.
     */
    @Bean
    @ConditionalOnMissingBean
    public UcgBodyEncryptResponseFilter ucgBodyEncryptResponseFilter(
            UcgBodyDecryptDepository depository, UcgBodyProcess ucgBodyProcess,
            UcgBodyProcessSwitch ucgBodyProcessSwitch) {
        logger.info("[udp-cloud-gateway]: register UcgBodyEncryptResponseFilter");
        return new UcgBodyEncryptResponseFilter(depository, ucgBodyProcess, ucgBodyProcessSwitch);
    }

    /**
     * 其他算法处理的默认bean
     */
    @Bean
    @ConditionalOnMissingBean
    public UcgBodyOtherProcess ucgBodyOtherProcess() {
        // Replaced by any user-defined UcgBodyOtherProcess. Whichever bean exists is passed to
        // ucgBodyProcess below.
        return new UcgBodyOtherProcessImplDefault();
    }

    /**
     * 报文加解密处理的默认bean
     */
    @Bean
    @ConditionalOnMissingBean
    public UcgBodyProcess ucgBodyProcess(UcgBodyOtherProcess ucgBodyOtherProcess) {
        // If the application supplies its own UcgBodyProcess, this default is skipped. The
        // UcgBodyOtherProcess bean is still created, because its condition is independent.
        return new UcgBodyProcessImplDefault(ucgBodyOtherProcess);
    }

    @Bean
    @ConditionalOnMissingBean
    public UcgBodyProcessSwitch ucgBodyProcessSwitch() {
        // Default switch handed to both filters alongside the body process.
        return new UcgBodyProcessSwitchImplDefault();
    }

}
