/*
 * Binds the udp.cloud.actuate-ip-limit settings read by both actuator filters on each request: a
 * list of allowed client addresses and a flag passed to the address lookup.
 */
package cn.com.torlario.udp.cloud.actuate.iplimit;

import cn.com.torlario.udp.cloud.commons.config.UcConfig;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("udp.cloud.actuate-ip-limit")
public class UcActuateIpLimitProperties extends UcConfig {

    private boolean withProxy = false;
    /**
     * An empty or null list turns the check off in both filters, so every address is let through.
     */
    private List<String> whiteIps = new ArrayList<>();

    public boolean isWithProxy() {
        return withProxy;
    }

    public void setWithProxy(boolean withProxy) {
        this.withProxy = withProxy;
    }

	public List<String> getWhiteIps() {
		return whiteIps;
	}

	public void setWhiteIps(List<String> whiteIps) {
		this.whiteIps = whiteIps;
	}
    
}
