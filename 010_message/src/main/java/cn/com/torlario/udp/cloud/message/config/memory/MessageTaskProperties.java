/*
 * Binds settings under udp.message.task onto the fields it inherits from PoolConfig, which the
 * memory configuration passes to BindingUtils to build its pool.
 */
package cn.com.torlario.udp.cloud.message.config.memory;

import cn.com.torlario.udp.cloud.message.constant.MessageConstants;
import cn.com.torlario.udp.cloud.message.constant.PoolConfig;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = MessageConstants.TASK_PROPERTIES)
public class MessageTaskProperties extends PoolConfig {

}
