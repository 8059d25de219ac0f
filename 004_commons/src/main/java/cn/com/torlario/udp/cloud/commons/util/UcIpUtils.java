/*
 * Converts IPv4 addresses to and from longs, and finds a client IP. First the first usable proxy
 * header is chosen, else the remote address; then pickIp reduces a comma list to one address.
 */
package cn.com.torlario.udp.cloud.commons.util;

import org.springframework.http.HttpHeaders;

/**
 * ip utils .
 *
 */
public class UcIpUtils {

	public static final String[] IP_PROXY_HEADERS = {"x-forwarded-for", "Proxy-Client-IP", "WL-Proxy-Client-IP", "HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR"};

	private static final int IP_LENGTH = 4;
	private static final int BYTE_MAX = 255;

	public static long ipToLong(String ip) {
		String[] ips = ip.split("\\.");
		if (ips.length != IP_LENGTH) {
			return -1;
		}

		try {
			long ip1 = Long.parseLong(ips[0]);
			if (ip1 < 0 || ip1 > BYTE_MAX) {
				return -1;
			}
			long ip2 = Long.parseLong(ips[1]);
			if (ip2 < 0 || ip2 > BYTE_MAX) {
				return -1;
			}
			long ip3 = Long.parseLong(ips[2]);
			if (ip3 < 0 || ip3 > BYTE_MAX) {
				return -1;
			}
			long ip4 = Long.parseLong(ips[3]);
			if (ip4 < 0 || ip4 > BYTE_MAX) {
				return -1;
			}

			return ip1 << 24 | ip2 << 16 | ip3 << 8 | ip4;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static String longToIp(long ip) {
		StringBuilder sb = new StringBuilder();
		sb.append(ip >> 24);
		sb.append(".");
		sb.append((ip & 0x00FFFFFF) >> 16);
		sb.append(".");
		sb.append((ip & 0x0000FFFF) >> 8);
		sb.append(".");
		sb.append(ip & 0x000000FF);

		return sb.toString();
	}

	/**
	 * The first header that is non-empty and not "unknown" wins, in the array order; its whole
	 * value is returned, which may be a comma list.
	 */
	public static String getIps(HttpHeaders headers, String remoteAddress, boolean withProxy) {
		if (!withProxy) {
			return remoteAddress;
		}

		for (String key : IP_PROXY_HEADERS) {
			String ip = headers.getFirst(key);
			if (ip != null && ip.length() > 0 && !"unknown".equalsIgnoreCase(ip)) {
				return ip;
			}
		}

		return remoteAddress;
	}

	public static String pickIp(String ips) {
		if (ips == null) {
			return null;
		}
		String[] arr = ips.trim().split("\\s*,\\s*");
		String ip = null;
		for (String str : arr) {
			if (!"unknown".equalsIgnoreCase(str)) {
				if ("0.0.0.0.0.0.0.1".equals(str) || "0.0.0.0.0.0.0.1%0".equals(str) || "0:0:0:0:0:0:0:1".equals(str)) {
					ip = "127.0.0.1";
				} else {
					ip = str.trim();
				}
			}
		}
		return ip;
	}

}
