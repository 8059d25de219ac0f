/*
 * Property keys under the udp.feign prefix, with their defaults, for the Feign mock feature. The
 * private constructor stops instantiation.
 */
package cn.com.torlario.udp.cloud.feign.constant;

public class FeignConstants {

    public static final String FEIGN_PREFIX = "udp.feign";

    public static final String FEIGN_MOCK_PREFIX = FEIGN_PREFIX + ".mock";

    /**
     * Resolves to "udp.feign.mock.header".
     */
    public static final String FEIGN_MOCK_HEADER = FEIGN_PREFIX + ".mock.header";

    public static final String FEIGN_MOCK_HEADER_VALUE = "UDP_MOCK";

    /**
     * mock filter 自动注册时使用该顺序值
     */
    public static final String FEIGN_MOCK_FILTER_ORDER = FEIGN_PREFIX + ".mock.order";

    /**
     * Used by the filter registration when udp.feign.mock.order is not set.
     */
    public static final int FEIGN_MOCK_FILTER_ORDER_VALUE = 10;

    /**
     * feign mock是否启用
     */
    public static final String FEIGN_MOCK_ENABLED = FEIGN_PREFIX + ".mock.enabled";

    private FeignConstants() {
    }

}
