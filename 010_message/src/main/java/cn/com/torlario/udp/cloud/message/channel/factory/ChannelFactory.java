/*
 * Contract for declaring a named channel object and binding it as a producer or consumer, with
 * default methods that chain declare then bind, and unbind by name.
 */
package cn.com.torlario.udp.cloud.message.channel.factory;

public interface ChannelFactory {

    <T> Object outputDeclare(String outputName, Class<T> clz);

    <T> void bindProducer(T channel, String outputName);

    /**
     * Whatever outputDeclare returns, reused bean or new target, is bound under the same name.
     */
    default <T> void createAndBindProducer(String outputName, Class<T> clz) {
        Object output = this.outputDeclare(outputName, clz);
        this.bindProducer(output, outputName);
    }

    void unbindProducer(String outputName);

    <T> Object inputDeclare(String inputName, Class<T> clz);

    <T> void bindConsumer(T input, String inputName);

    default <T> void createAndBindConsumer(String inputName, Class<T> clz) {
        Object input = this.inputDeclare(inputName, clz);
        this.bindConsumer(input, inputName);
    }

    void unbindConsumer(String inputName);

}
