/*
 * Base for udp.cloud property classes: one enabled switch that starts true, so a feature stays on
 * unless set to false.
 */
package cn.com.torlario.udp.cloud.commons.config;

/**
 * Description: 配置基类，enabled 默认开启
 *
 */
public class UcConfig {

	/**
	 * 是否开启，默认开启
	 */
	private boolean enabled = true;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
