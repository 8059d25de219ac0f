/*
 * Holds brace tokens for JSON text in plain form and in URL-encoded form, where "%7B" and "%7D"
 * are the encodings of "{" and "}".
 */
package cn.com.torlario.udp.cloud.commons.constant;

public class ReleaseStrategyConstant {

    public static final String JSON_TOKEN_START = "{";
    public static final String JSON_TOKEN_END = "}";
    public static final String JSON_TOKEN_START_ENCODED = "%7B";
    public static final String JSON_TOKEN_END_ENCODED = "%7D";
}
