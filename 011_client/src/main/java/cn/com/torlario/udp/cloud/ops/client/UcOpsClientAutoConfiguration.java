/*
 * An empty public class that declares no fields, methods or annotations.
 */
package cn.com.torlario.udp.cloud.ops.client;

public class UcOpsClientAutoConfiguration {
}
