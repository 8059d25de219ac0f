/*
 * Base business exception that adds a description, optional data values and a mutable severity
 * level to PlatformException. Constructors without a level argument set it to INFO. Those given a
 * code or cause pass them to the matching PlatformException constructor.
 */
package cn.com.torlario.udp.cloud.message.exception;

import java.util.Arrays;

/**
 * 业务异常基础类
 */
public class BizBaseException extends PlatformException {

    private static final long serialVersionUID = -8117333306446025694L;

    /**
     * 描述
     */
    private final String desc;
    /**
     * 异常创建对象,异常构成元素
     */
    private final transient Object[] data;
    /**
     * 异常级别
     */
    private BIZ_LEVEL level;

    public BizBaseException(String desc, Object... data) {
        super(desc);
        this.data = data;
        this.desc = desc;
        this.level = BIZ_LEVEL.INFO;
    }

    public BizBaseException(String code, String desc, Object... data) {
        super(code, desc);
        this.data = data;
        this.desc = desc;
        this.level = BIZ_LEVEL.INFO;
    }

    public BizBaseException(String code, String desc, BIZ_LEVEL level, Object... data) {
        super(code, desc);
        this.data = data;
        this.desc = desc;
        this.level = level;
    }

    public BizBaseException(String code, String desc, Throwable cause, Object... data) {
        super(code, desc, cause);
        this.data = data;
        this.desc = desc;
        this.level = BIZ_LEVEL.INFO;
    }

    public BizBaseException(String code, String desc, Throwable cause,
                            BIZ_LEVEL level, Object... data) {
        super(code, desc, cause);
        this.data = data;
        this.desc = desc;
        this.level = level;
    }

    /**
     * The data field is transient, so after Java deserialization this returns null even if values
     * were given. The stored array itself is returned, not a copy.
     */
    public Object[] getData() {
        return data;
    }


    public String getDesc() {
        return desc;
    }

    public BIZ_LEVEL getLevel() {
        return level;
    }

    /**
     * Level is the only mutable field, so callers can move an INFO exception to WARN or ERROR
     * after construction.
     */
    public void setLevel(BIZ_LEVEL level) {
        this.level = level;
    }

    @Override
    public String toString() {
        // The code comes from PlatformException. Arrays.toString prints "null" when data is null.
        return "BizBaseException{" + "desc='" + desc + '\'' + ", data="
                + Arrays.toString(data) + ", level=" + level + ", code='" + getCode()
                + '\'' + '}';
    }

    public enum BIZ_LEVEL {
        /**
         * Info biz level.
         */
        INFO, /**
         * Error biz level.
         */
        ERROR, /**
         * Warn biz level.
         */
        WARN
    }
}
