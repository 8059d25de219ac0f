package cn.com.torlario.udp.cloud.commons.util;

/**
 * Description: 工具类
 *
 */
public class UcUtils {

	/**
	 * 范围分割符
	 */
	public static final String RANGE_SEPARATOR = "-";

	/**
	 * key 分割符
	 */
	public static final String KEY_SEPARATOR = ":";

	/**
	 * 默认系统key
	 */
	public static final String RESOURCE_SYS_DEFAULT_KEY = "*";

	/**
	 * 全局key
	 */
	public static final String RESOURCE_SYS_GLOBAL_KEY = "SYS_GLOBAL";

	/**
	 * 路由key 前缀
	 */
	public static final String RESOURCE_ROUTE_PREFIX_KEY = "ROUTE" + KEY_SEPARATOR;

	/**
	 * API key 前缀
	 */
	public static final String RESOURCE_API_PREFIX_KEY = "API" + KEY_SEPARATOR;

	/**
	 * jwt 用户id key
	 */
	public static final String JWT_KEY_USER_ID = "user_id";

	/**
	 * jwt 客户端id key
	 */
	public static final String JWT_KEY_CLIENT_ID = "client_id";

	/**
	 * jwt 机构id key
	 */
	public static final String JWT_KEY_ORGANIZATION_ID = "org_id";

	/**
	 * jwt 登录code key
	 */
	public static final String JWT_KEY_LOGIN_CODE = "login_code";

	public static final String BAGGAGE_SESSION_CONTEXT_NAME = "Baggage-Session-Context";
	public static final String SESSION_CONTEXT_NAME = "Session-Context";

	// region
	public static final String UDP_REGION_HEADER = "X-Udp-Region";

	// version
	public static final String UDP_VERSION_HEADER = "X-Udp-Version";

	// fault tolerant
	public static final String UDP_FAULT_TOLERANT_HEADER = "X-Udp-Fault-Tolerant";

	public static final String UDP_VERSION = "udp.version";

	public static final String UDP_REGION = "udp.region";

	/**
	 * Prefixes attr with this class's fully qualified name, e.g. qualify("x") gives
	 * "cn.com.torlario.udp.cloud.commons.util.UcUtils.x".
	 */
	protected static String qualify(String attr) {
		return UcUtils.class.getName() + "." + attr;
	}

}
