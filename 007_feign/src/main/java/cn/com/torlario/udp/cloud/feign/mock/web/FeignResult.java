/*
 * Immutable result wrapper with a numeric code and data. The only factory, success, sets code 0.
 */
package cn.com.torlario.udp.cloud.feign.mock.web;

/**
 * @description: MockData管理接口的返回结果
 */
public class FeignResult<T> {

    private final int code;

    private final T data;

    private FeignResult(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public static <T> FeignResult<T> success(T data) {
        return new FeignResult<>(0, data);
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
