/*
 * Tells whether this node is marked down. isDown checks whether this node's instanceId appears in
 * the config's id list, which is read on every call, so reload has nothing to rebuild.
 */
package cn.com.torlario.udp.cloud.gateway.depositories;

import cn.com.torlario.udp.cloud.gateway.config.UcgInstanceDownConfig;

import java.util.List;

public class UcgInstanceDownDepository extends UcgDepository<UcgInstanceDownConfig> {

	// 本节点instanceId
	private String instanceId;

	public UcgInstanceDownDepository(UcgInstanceDownConfig config, String instanceId) {
		super(config);
		this.instanceId = instanceId;
	}

	@Override
	public synchronized void reload() {
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public boolean isDown() {
		return ucgConfig.getIds().contains(instanceId);
	}

	public List<String> getIds() {
		return ucgConfig.getIds();
	}

	public String getInstanceId() {
		return instanceId;
	}

}
