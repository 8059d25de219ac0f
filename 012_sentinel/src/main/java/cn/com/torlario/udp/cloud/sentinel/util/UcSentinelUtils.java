/*
 * Adds two public string constants, "FLOW:SYS_GLOBAL" and "DEGRADE:*", to the inherited utility
 * class, which is final.
 */
package cn.com.torlario.udp.cloud.sentinel.util;

import cn.com.torlario.udp.cloud.commons.util.UcUtils;

/**
 * <p>Title:资源管理.</p>
 * <p>Description: 资源管理.</p>
 * 
 */
public final class UcSentinelUtils extends UcUtils {
    public static final String SENTINEL_FLOW_GLOBAL_KEY = "FLOW:SYS_GLOBAL";
    public static final String SENTINEL_DEGRADE_DEFAULT_KEY = "DEGRADE:*";
}
