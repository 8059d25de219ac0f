/*
 * Runs a message through a fixed list of interceptors and then the event process, in list order.
 * Each call to doHandle builds a fresh chain object holding the current position, so concurrent
 * messages never share position state. An interceptor continues by calling chain.doHandle and
 * stops the message by returning without it.
 */
package cn.com.torlario.udp.cloud.message.consumer.interceptor;

import cn.com.torlario.udp.cloud.message.consumer.processor.MessageEventProcess;
import cn.com.torlario.udp.cloud.message.exception.PlatformException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;

/**
 * <pre>
 * @description 拦截器链代理
 * </pre>
 */
public class InterceptorChainProxy {

    private static final Logger log = LoggerFactory.getLogger(InterceptorChainProxy.class);

    private final List<MessageEventInterceptor> interceptors;

    private final MessageEventProcess messageEventProcess;


    public InterceptorChainProxy(List<MessageEventInterceptor> interceptors, MessageEventProcess messageEventProcess) {
        this.interceptors = interceptors;
        this.messageEventProcess = messageEventProcess;
    }


    public void doHandle(Message<?> message) throws PlatformException {
        VirtualInterceptorChain chain = new VirtualInterceptorChain(this.interceptors, messageEventProcess);
        chain.doHandle(message);
    }

    /**
     * <pre>
     * @description 内部虚拟拦截器链 实现拦截逻辑
     *
     * 每次处理消息都新建一条链，链的执行是单线程执行
     * </pre>
     */
    static class VirtualInterceptorChain implements MessageEventInterceptorChain {


        /**
         * 本身持有拦截器实例
         */
        private final List<MessageEventInterceptor> interceptors;

        private final MessageEventProcess messageEventProcess;

        /**
         * size
         */
        private final int size;

        /**
         * current Position
         */
        private int currentPosition = 0;


        /**
         * 构造
         */
        public VirtualInterceptorChain(List<MessageEventInterceptor> interceptors, MessageEventProcess messageEventProcess) {
            this.interceptors = interceptors;
            this.messageEventProcess = messageEventProcess;
            this.size = interceptors.size();
        }


        /**
         * <pre>
         * @description 实现拦截链虚逻辑
         * </pre>
         */
        @Override
        public void doHandle(Message<?> message) throws PlatformException {
            // Position counts interceptors already entered. With two interceptors, the calls go 0
            // to 1 running the first, then 1 to 2 running the second; then 2 equals size and the
            // process runs. An empty list goes straight to the process.
            if (currentPosition == this.size) {
                this.messageEventProcess.process(message);
            } else {
                // Advance before invoking so that the interceptor's own call back into doHandle
                // reaches the next interceptor rather than itself.
                currentPosition++;
                MessageEventInterceptor nextInterceptor = this.interceptors.get(this.currentPosition - 1);
                if (log.isDebugEnabled()) {
                    log.debug("Position:{} exec Interceptor:{}.", currentPosition, nextInterceptor);
                }
                nextInterceptor.doHandle(message, this);
            }
        }
    }

}
