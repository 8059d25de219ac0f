package cn.com.torlario.udp.cloud.ext.gateway;

/**
 * 异步返回结果的消息转发工具
 */
public interface UcgAsynResponseHelper {
    /**
     * 根据异步请求消息 ID 将数据推送回客户端
     *
     * @param asyncTid 异步请求消息 ID
     * @param body     消息体内容
     * @return 消息是否发送成功
     */
    boolean response(String asyncTid, String body);
}
