/*
 * Marks the direction of a stored message; each constant's code equals its own name, so SEND gives
 * "SEND".
 */
package cn.com.torlario.udp.cloud.message.persistent.constant;

/**
 * 消息类型：发送/接收
 */
public enum MessageType {
    SEND("SEND"),
    RECEIVE("RECEIVE");

    private final String code;

    MessageType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
