/*
 * Mutable holder for thread-pool sizing: maximum threads, idle keep-alive and wait-queue length,
 * with defaults of 10, 60 and 1000.
 */
package cn.com.torlario.udp.cloud.message.constant;

/**
 * 线程池配置，绑定于 udp.message.task.* 与 udp.message.event.consumer.*
 */
public class PoolConfig {

    /**
     * 最大线程数
     */
    private int poolSize = 10;

    /**
     * 空闲线程存活时间（秒）
     */
    private long keepAliveTime = 60;

    /**
     * 等待队列长度，至少为 1
     */
    private int queueSize = 1000;

    public int getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    /**
     * The value is in seconds, as the field comment says; this class does no conversion.
     */
    public long getKeepAliveTime() {
        return keepAliveTime;
    }

    public void setKeepAliveTime(long keepAliveTime) {
        this.keepAliveTime = keepAliveTime;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }
}
