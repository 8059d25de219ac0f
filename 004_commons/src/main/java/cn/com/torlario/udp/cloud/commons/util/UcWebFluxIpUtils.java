/*
 * Finds a WebFlux client IP from the socket address and the request headers, using the shared
 * UcIpUtils logic: getIps chooses the source and pickIp reduces it to one address.
 */
package cn.com.torlario.udp.cloud.commons.util;

import java.net.InetSocketAddress;

import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * ip utils .
 *
 */
public class UcWebFluxIpUtils {

	public static String getIp(ServerHttpRequest request, boolean withProxy) {
		String remoteAddress = getRemoteAddress(request);
		HttpHeaders headers = request.getHeaders();

		String ips = UcIpUtils.getIps(headers, remoteAddress, withProxy);
		return UcIpUtils.pickIp(ips);
	}

	/**
	 * Returns null when the remote address is missing or unresolved, because getAddress is null in
	 * that case.
	 */
	protected static String getRemoteAddress(ServerHttpRequest request) {
		InetSocketAddress remoteAddress = request.getRemoteAddress();
		if (remoteAddress == null) {
			return null;
		}
		if (remoteAddress.getAddress() == null) {
			return null;
		}
		return remoteAddress.getAddress().getHostAddress();
	}

}
