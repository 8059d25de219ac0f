/*
 * Business exception that also holds a function number and a business number. Built from a cause,
 * it takes the cause's message as its description. Built with the plain constructor, both numbers
 * stay null.
 */
package cn.com.torlario.udp.cloud.message.exception;

/**
 * Store exception
 */
public class StoreException extends BizBaseException {
    private String funcNum;
    private String bizNum;

    public StoreException(Throwable cause, String funcNum, String bizNum) {
        super(cause.getMessage(),cause);
        this.funcNum = funcNum;
        this.bizNum = bizNum;
    }

    public StoreException(String desc, Object... data) {
        super(desc, data);
    }

    public String getFuncNum() {
        return funcNum;
    }

    public String getBizNum() {
        return bizNum;
    }
}
