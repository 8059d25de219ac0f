package cn.com.torlario.udp.cloud.message.listener;

import cn.com.torlario.udp.cloud.message.exception.PlatformException;

/**
 * Message event handler
 */
public abstract class AbstractMessageEventHandler<T> {

    /**
     * Returned by concurrentNum unless a handler overrides it.
     */
    private static final int DEFAULT_CONCURRENT_NUM = 10;

    /**
     * handle Message event
     *
     * @param message Message
     * @throws PlatformException plat exception
     */
    public abstract void handleMessage(T message) throws PlatformException;

    /**
     * 返回事件名
     *
     * @return string string
     */
    public abstract String eventName();

    /**
     * Concurrent
     *
     * @return int int
     */
    public int concurrentNum() {
        return DEFAULT_CONCURRENT_NUM;
    }
}
