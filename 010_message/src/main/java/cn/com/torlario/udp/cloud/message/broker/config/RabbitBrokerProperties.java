/*
 * Holds one broker's settings: everything Spring Boot's RabbitProperties binds, plus paired arrays
 * of management addresses and node names and a compression level.
 */
package cn.com.torlario.udp.cloud.message.broker.config;

import java.util.zip.Deflater;

import org.springframework.boot.autoconfigure.amqp.RabbitProperties;

/**
 * 单个 broker 的配置：Spring Boot 的 RabbitProperties 加上 binder 的管理地址、节点与压缩级别
 */
public class RabbitBrokerProperties extends RabbitProperties {

    /**
     * RabbitMQ 管理插件地址
     */
    private String[] adminAddresses = new String[0];

    /**
     * 集群节点名，与 adminAddresses 一一对应
     */
    private String[] nodes = new String[0];

    /**
     * 压缩级别
     */
    private int compressionLevel = Deflater.BEST_SPEED;

    /**
     * Both arrays start empty rather than null, so they can be looped over unless a setter has put
     * null in.
     */
    public String[] getAdminAddresses() {
        return adminAddresses;
    }

    public void setAdminAddresses(String[] adminAddresses) {
        this.adminAddresses = adminAddresses;
    }

    public String[] getNodes() {
        return nodes;
    }

    public void setNodes(String[] nodes) {
        this.nodes = nodes;
    }

    /**
     * Defaults to Deflater.BEST_SPEED, which is 1; Deflater accepts 0 to 9, or -1 for its own
     * default.
     */
    public int getCompressionLevel() {
        return compressionLevel;
    }

    public void setCompressionLevel(int compressionLevel) {
        this.compressionLevel = compressionLevel;
    }
}
