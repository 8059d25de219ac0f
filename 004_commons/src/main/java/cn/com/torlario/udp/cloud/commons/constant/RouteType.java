/*
 * Names two route dimensions and links each one to the instance metadata key from UcUtils that
 * carries its value.
 */
package cn.com.torlario.udp.cloud.commons.constant;

import cn.com.torlario.udp.cloud.commons.util.UcUtils;

public enum RouteType {
	VERSION(UcUtils.UDP_VERSION),
	REGION(UcUtils.UDP_REGION);

	private final String metadataName;

	private RouteType(String metadataName) {
		this.metadataName = metadataName;
	}

	public String getMetadataName() {
		return this.metadataName;
	}
}
