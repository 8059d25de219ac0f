/*
 * Builds message ids prefixed with the application name, and request sequences that reuse the
 * current thread's MDC traceId when one is present, so messages sent within one traced request
 * share its sequence.
 */
package cn.com.torlario.udp.cloud.message.persistent.impl;

import cn.com.torlario.udp.cloud.message.persistent.MessageSequenceHelper;
import cn.com.torlario.yusp.commons.util.IdUtils;
import cn.com.torlario.yusp.commons.util.StringUtils;

import org.slf4j.MDC;

/**
 * {@link MessageSequenceHelper} 基本实现，msgId 在原来 生成RequestSeq的逻辑上加{@link DefaultMessageSequenceHelper#appName} 作为前缀
 * RequestSeq 默认取值为；
 * <p>MDC 中已存下的值；{@link MDC#get} key='traceId' 的值</p>
 * <p>生成的新值； {@link IdUtils#getId}</p>
 */
public class DefaultMessageSequenceHelper implements MessageSequenceHelper {
    private final String appName;

    public DefaultMessageSequenceHelper(String appName) {
        this.appName = appName;
    }

    @Override
    public String msgId() {
        // For appName "order" this gives "order-" followed by a fresh IdUtils id.
        return appName + "-" + IdUtils.getId();
    }

    @Override
    public String requestSeq() {
        String traceId = MDC.get("traceId");
        if (StringUtils.isEmpty(traceId)) {
            return IdUtils.getId();
        }
        return traceId;
    }
}
