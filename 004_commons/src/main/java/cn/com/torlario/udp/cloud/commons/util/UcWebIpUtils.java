/*
 * Finds a servlet client IP. It copies the request headers into Spring HttpHeaders, whose keys
 * match regardless of case, and then applies UcIpUtils.getIps and pickIp.
 */
package cn.com.torlario.udp.cloud.commons.util;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;

/**
 * ip utils .
 *
 */
public class UcWebIpUtils {

	public static String getIp(HttpServletRequest request, boolean withProxy) {
		String remoteAddress = getRemoteAddress(request);
		Enumeration<String> headerNames = request.getHeaderNames();

		HttpHeaders headers = new HttpHeaders();
		while (headerNames.hasMoreElements()) {
			String key = headerNames.nextElement();
			// getHeader returns only the first value, so any repeated header is reduced to a
			// single entry.
			headers.put(key, Collections.singletonList(request.getHeader(key)));
		}

		String ips = UcIpUtils.getIps(headers, remoteAddress, withProxy);
		return UcIpUtils.pickIp(ips);
	}

	protected static String getRemoteAddress(ServletRequest request) {
		return request.getRemoteAddr();
	}

}
