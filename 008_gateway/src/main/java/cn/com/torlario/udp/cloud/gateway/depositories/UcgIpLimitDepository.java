/*
 * Parses the configured black and white IP lists into numeric ranges. Each entry is either a
 * single address or a "start-end" pair. reload rebuilds both lists and swaps them in, and the
 * getters hand out read-only views. Malformed entries are logged and dropped, and the other
 * entries still load.
 */
package cn.com.torlario.udp.cloud.gateway.depositories;

import cn.com.torlario.udp.cloud.commons.util.UcIpUtils;
import cn.com.torlario.udp.cloud.gateway.config.UcgIpLimitConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UcgIpLimitDepository extends UcgDepository<UcgIpLimitConfig> {

	private final static int IP_RANGE_MAX_PARTS = 2;

	protected List<IpArea> blackIpAreaList = new ArrayList<>();

	protected List<IpArea> whiteIpAreaList = new ArrayList<>();

	public UcgIpLimitDepository(UcgIpLimitConfig config) {
		super(config);
	}

	@Override
	public synchronized void reload() {
		// Each list is built apart and assigned only when complete, so the getters never return a
		// half-parsed list.
		parseBlackIps();
		parseWhiteIps();
	}

	public boolean isWithProxy() {
		return ucgConfig.isWithProxy();
	}

	public List<IpArea> getBlackIpAreas() {
		// This is a read-only view of the list as it is now. A later reload assigns a new list,
		// and views already handed out keep showing the old one.
		return Collections.unmodifiableList(blackIpAreaList);
	}

	public List<IpArea> getWhiteIpAreas() {
		return Collections.unmodifiableList(whiteIpAreaList);
	}

	protected void parseBlackIps() {
		List<IpArea> blackIpAreaList = new ArrayList<>();

		for (String ips : ucgConfig.getBlackIps()) {
			parseIpArea(blackIpAreaList, ips);
		}

		this.blackIpAreaList = blackIpAreaList;
	}

	protected void parseWhiteIps() {
		List<IpArea> whiteIpAreaList = new ArrayList<>();

		for (String ips : ucgConfig.getWhiteIps()) {
			parseIpArea(whiteIpAreaList, ips);
		}

		this.whiteIpAreaList = whiteIpAreaList;
	}

	/**
	 * 解析IP
	 */
	protected void parseIpArea(List<IpArea> list, String ips) {
		// Blank entries are logged and skipped.
		if ("".equals(ips.trim())) {
			logger.error("IP范围格式不合法: {}", ips);
			return;
		}

		String[] split = ips.split("-");
		if (split.length > IP_RANGE_MAX_PARTS) {
			logger.error("IP范围格式不合法: {}", ips);
			return;
		}

		String startIp = split[0];
		// A single address becomes a range whose start and end are the same address.
		String endIp = startIp;
		if (split.length > 1) {
			endIp = split[1];
		}

		long start = UcIpUtils.ipToLong(startIp);
		long end = UcIpUtils.ipToLong(endIp);
		// The code treats a negative result from ipToLong as an unparsable address and drops the
		// whole entry.
		if (start < 0 || end < 0) {
			logger.error("IP范围格式不合法: {}", ips);
			return;
		}
		// The text form and the numeric form of both ends are kept together in the IpArea.
		list.add(new IpArea(startIp, endIp, start, end));
	}

	/**
	 * IP区间
	 * 
	 */
	public static class IpArea {

		private String startIP;

		private String endIP;

		private long start;

		private long end;

		public IpArea() {
		}

		public IpArea(String startIP, String endIP, long start, long end) {
			this.startIP = startIP;
			this.endIP = endIP;
			this.start = start;
			this.end = end;
		}

		public String getStartIP() {
			return startIP;
		}

		public void setStartIP(String startIP) {
			this.startIP = startIP;
		}

		public String getEndIP() {
			return endIP;
		}

		public void setEndIP(String endIP) {
			this.endIP = endIP;
		}

		public long getStart() {
			return start;
		}

		public void setStart(long start) {
			this.start = start;
		}

		public long getEnd() {
			return end;
		}

		public void setEnd(long end) {
			this.end = end;
		}

	}

}
