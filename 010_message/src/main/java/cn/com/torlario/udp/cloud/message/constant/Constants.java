/*
 * Holds shared string constants: log level names, separators, platform and application-name keys,
 * pre/post/error stage types, keys for request body and exception handler values, locale codes,
 * identity field names and default codes. Being abstract with only static members, it serves as a
 * namespace.
 */
package cn.com.torlario.udp.cloud.message.constant;

/**
 * 公共常量类
 */
public abstract class Constants {
    /**
     * 单个空格
     */
    public static final String BLANK = " ";

    /**
     * 0 操作成功
     */
    public static final String SUCCESS_CODE = "0";


    /**
     * debug常量
     */
    public static final String DEBUG_LEVEL = "debug";

    /**
     * info常量
     */
    public static final String INFO_LEVEL = "info";

    /**
     * success常量
     */
    public static final String SUCCESS_LEVEL = "info";

    /**
     * error常量
     */
    public static final String ERROR_LEVEL = "error";

    /**
     * warn常量
     */
    public static final String WARN_LEVEL = "warn";
    /**
     * 逗号
     */
    public static final String COMMA = ",";

    /**
     * .
     */
    public static final String DOT = ".";

    /**
     * PLATFORM_PREFIX equals PLATFORM followed by DOT, written out as a literal.
     */
    public final static String PLATFORM = "udp";
    public final static String PLATFORM_PREFIX = "udp.";
    public final static String HEAD_APP_NAME = "appName";
    public final static String ENCRYPT_KEY = "UDP";
    /**
     * spring.application.name is the standard Spring Boot property holding the application name.
     */
    public final static String APP_NAME_ENV_KEY = "spring.application.name";
    public final static String DEV_PROFILE = "dev";

    /**
     * TYPE_ERROR has the same value as ERROR_LEVEL, so a comparison by value cannot tell these two
     * constants apart.
     */
    public final static String TYPE_PRE = "pre";
    public final static String TYPE_POST = "post";
    public final static String TYPE_ERROR = "error";
    
    /**
     * Five distinct keys, one each for the request body's input message, method parameter, target
     * type, converter type and value.
     */
    public final static String REQUEST_BODY_HTTP_INPUT_MESSAGE = "requestBodyHttpInputMessage";
    public final static String REQUEST_BODY_METHOD_PARAMETER = "requestBodyMethodParameter";
    public final static String REQUEST_BODY_TARGET_TYPE = "requestBodyTargetType";
    public final static String REQUEST_BODY_CONVERTER_TYPE = "requestBodyConverterType";
    public final static String REQUEST_BODY_VALUE = "requestBodyValue";

    /**
     * Three distinct keys for the exception, the handler method and the handler's result.
     */
    public final static String EXCEPTION_HANDLER_EXCEPTION = "exceptionHandlerException";
    public final static String EXCEPTION_HANDLER_METHOD = "exceptionHandlerMethod";
    public final static String EXCEPTION_HANDLER_RESULT = "exceptionHandlerResult";
    
    
    /**
     * Locale strings use the underscore form that java.util.Locale.toString produces, such as
     * zh_CN, not the hyphenated language-tag form; DEFAULT_LANGUAGE follows ZH_CN.
     */
    public static final String ZH_CN = "zh_CN";
    public static final String EN_US = "en_US";
    public static final String DEFAULT_LANGUAGE = ZH_CN;

    /**
     * 用户Id
     * */
    public static final String USER_ID = "user_id";
    /**
     * 客户Id
     * */
    public static final String CLIENT_ID = "client_id";
    /**
     * 机构Id
     * */
    public static final String ORGANIZATION_ID = "org_id";

    /**
     * 用户账号
     */
    public static final String LOGIN_CODE = "login_code";

    /**
     * 默认错误码
     * */
    public static final String DEFAULT_ERROR_CODE = "-1";
    
    /**
     * The two Swagger values differ only in the case of the first letter, and String.equals is
     * case-sensitive, so they compare unequal.
     */
    public static final String DEFAULT_SWAGGER_USER = "Swagger";
    
    public static final String DEFAULT_SWAGGER_CERTIFICATE = "swagger";
}
