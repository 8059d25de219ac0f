package cn.com.torlario.udp.cloud.feign.mock;

/**
 * @description: Feign-Mock上下文
 */
public class MockContext {

	/**
	 * 当前请求的url是否需要使用Feign的Mock配置
	 * <p>
	 * InheritableThreadLocal:当前线程创建子线程可以获取父线程的值
	 * </p>
	 */
	private static ThreadLocal<Boolean> needMock = new InheritableThreadLocal<>();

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
