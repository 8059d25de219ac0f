package cn.com.torlario.udp.cloud.message.i18n;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.lang.Nullable;

/**
 * Message utils
 */
public class MessageUtils {

    private static final Logger log = LoggerFactory.getLogger(MessageUtils.class);
    /**
     * One shared source for the whole JVM. Its basenames are set once in the static block below.
     */
    private static final ResourceBundleMessageSource RESOURCE_BUNDLE = new ResourceBundleMessageSource();
    private static final HashMap<String, Locale> LOCALS = new HashMap<>();
    /**
     * Used whenever langCode is not a key of LOCALS.
     */
    private static final Locale DEFAULT_LOCALE = Locale.SIMPLIFIED_CHINESE;
    private static final String BASE_FOLDER = "messages";
    private static final String KEY_WORDS = "_msg";
    /**
     * classpath* scans every classpath root, so bundles from all jars are found, e.g.
     * messages/order_msg_en_US.properties.
     */
    private static final String PATH = "classpath*:" + BASE_FOLDER + "/*" + KEY_WORDS + "*.properties";

    static {
        try {
            // Keys are Locale.toString forms: "zh_CN", "en" and "en_US". A langCode must match one
            // exactly, otherwise it falls back to DEFAULT_LOCALE.
            LOCALS.put(Locale.SIMPLIFIED_CHINESE.toString(), Locale.SIMPLIFIED_CHINESE);
            LOCALS.put(Locale.ENGLISH.toString(), Locale.ENGLISH);
            LOCALS.put(Locale.US.toString(), Locale.US);
            PathMatchingResourcePatternResolver pattern = new PathMatchingResourcePatternResolver();
            HashSet<String> nameList = new HashSet<>();
            Resource[] resources = pattern.getResources(PATH);
            for (Resource re : resources) {
                String fileName = re.getFilename();
                // This cuts the name right after the first "_msg", dropping the locale suffix. For
                // example, "order_msg_en_US.properties" becomes "messages/order_msg". The set then
                // registers each bundle family once, even when it appears in several jars.
                String baseName = BASE_FOLDER + "/"
                        + fileName.substring(0, fileName.indexOf(KEY_WORDS) + KEY_WORDS.length());
                if (nameList.add(baseName)) {
                    log.info("find .properties file, name={}", baseName);
                }
            }
            RESOURCE_BUNDLE.setBasenames(nameList.toArray(new String[nameList.size()]));
        } catch (Exception e) {
            log.error("find .properties file error", e);
        }
    }

    /**
     * get message
     *
     * @param messageCode    message code
     * @param defaultMessage default message
     * @param langCode       lang code
     * @param args           message param
     * @return string string
     */
    public static String getMessage(String messageCode, String defaultMessage, String langCode, Object... args) {
        return RESOURCE_BUNDLE.getMessage(messageCode, args, defaultMessage, LOCALS.getOrDefault(langCode, DEFAULT_LOCALE));
    }

    /**
     * Gets message.
     *
     * @param messageCode    the code
     * @param args           the args
     * @param defaultMessage the default message
     * @param locale         the locale
     * @return the message
     */
    public static String getMessage(String messageCode, @Nullable Object[] args, @Nullable String defaultMessage,
                                    Locale locale) {
        return RESOURCE_BUNDLE.getMessage(messageCode, args, defaultMessage, locale);
    }

    /**
     * default message
     *
     * @param messageCode    message code
     * @param defaultMessage default message
     * @param args           message param
     * @return string string
     */
    public static String getDefaultMessage(String messageCode, String defaultMessage, Object... args) {
        // LocaleContextHolder gives the locale bound to the current thread, falling back to the
        // JVM default.
        return getMessage(messageCode, args, defaultMessage, LocaleContextHolder.getLocale());
    }

    /**
     * getMessage
     *
     * @param messageCode message code
     * @param args        message param
     * @return string message
     */
    public static String getMessage(String messageCode, Object... args) {
        // With a null default, Spring returns null for an unknown code instead of throwing.
        return getMessage(messageCode, args, null, LocaleContextHolder.getLocale());
    }
    
    /**
     * The argument order differs from the four-argument overload. It passes a null default and
     * resolves the locale through LOCALS.
     */
    public static String getMessage(String messageCode, @Nullable Object[] args, String langCode){
        return getMessage(messageCode,null,langCode,args);
    }

}
