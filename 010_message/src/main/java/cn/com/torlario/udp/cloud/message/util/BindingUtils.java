/*
 * Static helpers for Spring Cloud Stream binding setup. One picks the single BindingTargetFactory
 * able to create a given target type; the others build named thread pools sized from a PoolConfig.
 * Both pool builders share the same core-size rule, which caps the core at four threads per
 * available processor.
 */
package cn.com.torlario.udp.cloud.message.util;

import cn.com.torlario.udp.cloud.message.constant.PoolConfig;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.cloud.stream.binding.BindingTargetFactory;
import org.springframework.util.StringUtils;

/**
 * binding 封装工具.
 */
public final class BindingUtils {
    private BindingUtils() {
    }

    /**
     * 获取动态通道工厂.
     *
     * @param bindingTargetType     通道类型.
     * @param bindingTargetFactories 通道工厂列表.
     * @return 通道工厂.
     */
    public static BindingTargetFactory getBindingTargetFactory(Class<?> bindingTargetType, Map<String, BindingTargetFactory> bindingTargetFactories) {
        // Collects the map keys rather than the factories, so the error messages can list names.
        List<String> candidateBindingTargetFactories = new ArrayList<>();
        for (Map.Entry<String, BindingTargetFactory> bindingTargetFactoryEntry : bindingTargetFactories.entrySet()) {
            if (bindingTargetFactoryEntry.getValue().canCreate(bindingTargetType)) {
                candidateBindingTargetFactories.add(bindingTargetFactoryEntry.getKey());
            }
        }
        // Exactly one match is required. None throws with every registered name; more than one
        // throws with only the matching names.
        if (candidateBindingTargetFactories.size() == 1) {
            return bindingTargetFactories.get(candidateBindingTargetFactories.get(0));
        } else if (candidateBindingTargetFactories.isEmpty()) {
            throw new IllegalStateException("No factory found for binding "
                    + "target type: " + bindingTargetType.getName() + " among registered factories: "
                    + StringUtils.collectionToCommaDelimitedString(bindingTargetFactories.keySet()));
        } else {
            throw new IllegalStateException("Multiple factories found for binding target type: "
                    + bindingTargetType.getName() + ": "
                    + StringUtils.collectionToCommaDelimitedString(candidateBindingTargetFactories));
        }
    }

    /**
     * 获取线程池.
     *
     * @param poolName 名称.
     * @param poolConfig 配置.
     * @return 线程池.
     */
    public static ExecutorService getExecutorService(String poolName, PoolConfig poolConfig) {
        // Core size is the smaller of four per processor and the configured pool size. With 8
        // processors (32) and a pool size of 10, the core is 10, so core and maximum are equal.
        int coreSize = Runtime.getRuntime().availableProcessors() * 4;
        if (poolConfig.getPoolSize() < coreSize) {
            coreSize = poolConfig.getPoolSize();
        }
        // Keep-alive is read in seconds. Once the core threads are busy, tasks wait in the bounded
        // queue, and extra threads up to the pool size start only when it is full. After that the
        // default abort policy throws RejectedExecutionException. A queue size below 1 makes the
        // queue constructor throw IllegalArgumentException. Threads are named poolName-0,
        // poolName-1 and so on.
        return new ThreadPoolExecutor(
                coreSize, poolConfig.getPoolSize(),
                poolConfig.getKeepAliveTime(),
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(poolConfig.getQueueSize()),
                new ThreadFactoryBuilder().setNameFormat(poolName + "-%d").build()
        );
    }

    /**
     * 获取定时线程池.
     *
     * @param poolName 名称.
     * @param poolConfig 配置.
     * @return 线程池.
     */
    public static ScheduledExecutorService getScheduledExecutorService(String poolName, PoolConfig poolConfig) {
        int coreSize = Runtime.getRuntime().availableProcessors() * 4;
        if (poolConfig.getPoolSize() < coreSize) {
            coreSize = poolConfig.getPoolSize();
        }
        // Only the core size shapes this pool; ScheduledThreadPoolExecutor keeps its own unbounded
        // delay queue and runs tasks on its core threads.
        return new ScheduledThreadPoolExecutor(
                coreSize,
                new ThreadFactoryBuilder().setNameFormat(poolName + "-%d").build()
        );
    }
}
