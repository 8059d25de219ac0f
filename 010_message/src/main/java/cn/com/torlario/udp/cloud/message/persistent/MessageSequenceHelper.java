package cn.com.torlario.udp.cloud.message.persistent;

import cn.com.torlario.yusp.commons.util.IdUtils;

/**
 * 生成MsgId 和  RequestSeq 相关的助手类
 */
public interface MessageSequenceHelper {
    /**
     * 生成消息ID
     * @return 已生成
     */
    default String msgId() {
        // Both defaults draw from the same generator, with no prefix or trace link.
        return IdUtils.getId();
    }

    /**
     * 消息流水ID
     * @return 已生成
     */
    default String requestSeq() {
        return IdUtils.getId();
    }
}
