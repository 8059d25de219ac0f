/*
 * Holds on/off switches for the gateway's platform components: request logging, IP black/white
 * lists, the open API and open API JWT filters, flow control, degrading, load balancing, retry and
 * UAA authentication. Each field gets its start value from @Value with a literal, not a property
 * placeholder. So when Spring builds the object, eight switches start true and the UAA switch
 * starts false, whatever the external configuration says, and only the setters change them. A
 * plain new UcgProperties() skips the injection and leaves every switch false, Java's default for
 * boolean.
 */
package cn.com.torlario.udp.cloud.gateway;

import org.springframework.beans.factory.annotation.Value;

public class UcgProperties {

    // 开放平台基础组件，请求日志注册开关
    @Value("true")
    private boolean requestLogEnabled;
    // 开放平台基础组件，黑白名单注册开关
    @Value("true")
    private boolean ipLimitEnabled;
    // 开放平台基础组件，开放平台过滤器注册开关
    @Value("true")
    private boolean openApiEnabled;
    // 开放平台基础组件，开放平台JWT过滤器注册开关
    @Value("true")
    private boolean openApiJwtApiEnabled;
    // 开放平台基础组件，流控过滤器注册开关
    @Value("true")
    private boolean flowInEnabled;
    // 开放平台基础组件，熔断过滤器注册开关
    @Value("true")
    private boolean degradeInEnabled;
    // 开放平台基础组件，负载均衡过滤器注册开关
    @Value("true")
    private boolean loadBalancerEnabled;
    // 开放平台基础组件，重试注册开关
    @Value("true")
    private boolean retryEnabled;
    // 开放平台基础组件，核心UAA认证过滤器注册开关
    @Value("false")
    private boolean uaaAuthEnabled;


    public boolean isRequestLogEnabled() {
        return requestLogEnabled;
    }

    /**
     * Setters overwrite the injected value with no validation or side effects, so a change lasts
     * for the life of the object.
     */
    public void setRequestLogEnabled(boolean requestLogEnabled) {
        this.requestLogEnabled = requestLogEnabled;
    }

    public boolean isIpLimitEnabled() {
        return ipLimitEnabled;
    }

    public void setIpLimitEnabled(boolean ipLimitEnabled) {
        this.ipLimitEnabled = ipLimitEnabled;
    }

    public boolean isOpenApiEnabled() {
        return openApiEnabled;
    }

    public void setOpenApiEnabled(boolean openApiEnabled) {
        this.openApiEnabled = openApiEnabled;
    }

    public boolean isOpenApiJwtApiEnabled() {
        return openApiJwtApiEnabled;
    }

    public void setOpenApiJwtApiEnabled(boolean openApiJwtApiEnabled) {
        this.openApiJwtApiEnabled = openApiJwtApiEnabled;
    }

    public boolean isFlowInEnabled() {
        return flowInEnabled;
    }

    public void setFlowInEnabled(boolean flowInEnabled) {
        this.flowInEnabled = flowInEnabled;
    }

    public boolean isDegradeInEnabled() {
        return degradeInEnabled;
    }

    public void setDegradeInEnabled(boolean degradeInEnabled) {
        this.degradeInEnabled = degradeInEnabled;
    }

    public boolean isLoadBalancerEnabled() {
        return loadBalancerEnabled;
    }

    public void setLoadBalancerEnabled(boolean loadBalancerEnabled) {
        this.loadBalancerEnabled = loadBalancerEnabled;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    /**
     * This is the only switch injected as false, so callers read false here until
     * setUaaAuthEnabled(true) is called.
     */
    public boolean isUaaAuthEnabled() {
        return uaaAuthEnabled;
    }

    public void setUaaAuthEnabled(boolean uaaAuthEnabled) {
        this.uaaAuthEnabled = uaaAuthEnabled;
    }
}
