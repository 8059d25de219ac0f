/*
 * Picks a message partition from the numeric prefix of the key's text.
 */
package cn.com.torlario.udp.cloud.ext.gateway;

import org.springframework.cloud.stream.binder.PartitionSelectorStrategy;

/**
 * 分区选择器
 */
public class UcgPartitionSelector implements PartitionSelectorStrategy {
    @Override
    public int selectPartition(Object key, int partitionCount) {
        // 取路由键中第一个点号之前的部分作为分区编号，无法解析时使用 0 号分区
        try {
            // For key "3.order" the split yields "3", so partition 3 is returned.
            return Integer.parseInt(key.toString().split("\\.")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
