package cn.com.torlario.udp.cloud.message.util;

import cn.com.torlario.yusp.commons.util.StringUtils;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 * 获取当前域信息.
 */
public class DomainHelper implements EnvironmentAware {
    private static final String DOMAIN_PROP = "spring.application.domain";
    private static final String DOMAIN_PATH_PROP = "spring.application.domain-path";
    private static final String APPLICATION_PROP = "spring.application.name";

    /**
     * Static fields filled by the Spring setEnvironment callback. Every getter returns null until
     * that has run, and the static setters can also overwrite them outside Spring.
     */
    private static String domainName;
    private static String domainPath;
    private static String applicationName;

    /**
     * 获取当前的domain name.
     *
     * @return domain name 如果未配置则返回application name.
     */
    public static String currentDomain() {
        return domainName;
    }

    /**
     * 获取当前的domain path.
     *
     * @return the string
     */
    public static String currentDomainPath() {
        return domainPath;
    }

    public static String currentAppName() {
        return applicationName;
    }

    /**
     * Domain name falls back to the application name when unset or empty. Domain path has no
     * fallback and stays null if unconfigured.
     */
    @Override
    public void setEnvironment(Environment environment) {
        // 设置应用名称
        setApplicationName(environment.getProperty(APPLICATION_PROP));
        // 设置域名称, 未配置时使用应用名称
        setDomainName(environment.getProperty(DOMAIN_PROP));
        if (StringUtils.isEmpty(domainName)) {
            setDomainName(applicationName);
        }
        setDomainPath(environment.getProperty(DOMAIN_PATH_PROP));
    }

    /**
     * 设置 domain name.
     *
     * @param domainName the domain name
     */
    public static void setDomainName(String domainName) {
        DomainHelper.domainName = domainName;
    }

    /**
     * 设置 domain path.
     *
     * @param domainPath the domain path
     */
    public static void setDomainPath(String domainPath) {
        DomainHelper.domainPath = domainPath;
    }

    /**
     * 设置 application name.
     *
     * @param applicationName the application name
     */
    public static void setApplicationName(String applicationName) {
        DomainHelper.applicationName = applicationName;
    }
}
