package cn.com.torlario.udp.cloud.commons.constant;

public enum RouteType {
	VERSION("udp.version"),
	REGION("udp.region");

	/**
	 * Same strings as UcUtils.UDP_VERSION and UDP_REGION; change them together.
	 */
	private final String metadataName;

	private RouteType(String metadataName) {
		this.metadataName = metadataName;
	}

	public String getMetadataName() {
		return this.metadataName;
	}
}
