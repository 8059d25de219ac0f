/*
 * Functional interface mapping three arguments of distinct types to one result.
 */
package cn.com.torlario.udp.cloud.message;

@FunctionalInterface
public interface TriFunction<F, S, T, R> {
    R apply(F first, S second, T third);
}
