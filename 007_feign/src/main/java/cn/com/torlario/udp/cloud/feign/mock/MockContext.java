package cn.com.torlario.udp.cloud.feign.mock;

/**
 * @description: Feign-Mock上下文
 */
public class MockContext {

	/**
	 * 当前请求的url是否需要使用Feign的Mock配置
	 * <p>
	 * ThreadLocal: the flag stays on the request thread, so pool threads created during a mocked
	 * request don't keep it
	 * </p>
	 */
	private static ThreadLocal<Boolean> needMock = new ThreadLocal<>();

	private MockContext() {
	}

	public static void mock(Boolean mock) {
		needMock.set(mock);
	}

	public static Boolean mock() {
		return needMock.get();
	}

	public static void clear() {
		needMock.remove();
	}
}
