package cn.com.torlario.udp.cloud.message.consumer.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 *
 * <pre>
 * @description 消息事件注解，消费方法的级别
 * </pre>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MessageEventHandler {


    /**
     * <pre>
     * @description Event name
     * </pre>
     */
    @AliasFor("event")
    String value() default "";

    /**
     * <pre>
     * @description Event name
     * </pre>
     */
    @AliasFor("value")
    String event() default "";

    /**
     * 并发数
     */
    int concurrency() default 10;

    /**
     * event前置处理器
     */
    String preProcess() default "";

    /**
     * event 后置处理器
     */
    String postProcess() default "";
}
