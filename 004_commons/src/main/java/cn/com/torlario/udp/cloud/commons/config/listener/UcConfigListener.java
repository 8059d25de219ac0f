package cn.com.torlario.udp.cloud.commons.config.listener;

/**
 * ConfigListener 配置变更监听接口
 *
 */
public interface UcConfigListener {

	/**
	 * dataId
	 *
	 * @return dataId
	 */
	String getDataId();

	/**
	 * 获取配置
	 *
	 * @param configInfo configInfo
	 */
	void onLoad(String configInfo);

	/**
	 * 配置变更回调
	 *
	 * @param configInfo configInfo
	 */
	void onRefresh(String configInfo);
}
