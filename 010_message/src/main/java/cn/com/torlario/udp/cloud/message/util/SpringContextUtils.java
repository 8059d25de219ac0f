package cn.com.torlario.udp.cloud.message.util;

import cn.com.torlario.udp.cloud.message.constant.Constants;
import cn.com.torlario.yusp.commons.util.Asserts;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.lang.NonNull;

/**
 * 获取 ApplicationContext实例.
 */
public class SpringContextUtils implements ApplicationContextAware {

    /**
     * The Application context.
     */
    private static ApplicationContext applicationContext;

    /**
     * Set only by the Spring callback; after that, initApplicationContextIfNotSet no longer
     * changes the context.
     */
    private static boolean init = false;

    /**
     * Unlike the other accessors this does not check, so it returns null before initialization.
     */
    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Init application context.
     *
     * @param applicationContext the application context
     */
    public static void initApplicationContext(ApplicationContext applicationContext) {
        // Overwrites the context unconditionally, even after Spring has set it.
        SpringContextUtils.applicationContext = applicationContext;
    }

    /**
     * Takes effect only until Spring calls setApplicationContext. Before that it can be called
     * repeatedly, and the last call wins.
     */
    public static void initApplicationContextIfNotSet(ApplicationContext applicationContext) {
        if (!init) {
            SpringContextUtils.applicationContext = applicationContext;
        }
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) {
        // The flag is raised before assigning, so any later initApplicationContextIfNotSet call is
        // ignored.
        init = true;
        initApplicationContext(applicationContext);
    }

    /**
     * Gets bean.
     *
     * @param <T>  the type parameter
     * @param name the name
     * @return the bean
     */
    public static <T> T getBean(String name) {
        checkContext();
        // Unchecked cast: a bean of another type surfaces as ClassCastException at the caller.
        return (T) applicationContext.getBean(name);
    }

    /**
     * Gets bean provider.
     *
     * @param <T>       the type parameter
     * @param classType the class type
     * @return the bean provider
     */
    public static <T> ObjectProvider<T> getBeanProvider(Class<T> classType) {
        checkContext();
        return applicationContext.getBeanProvider(classType);
    }

    /**
     * Gets bean.
     *
     * @param <T>          the type parameter
     * @param requiredType the required type
     * @return the bean
     */
    public static <T> T getBean(Class<T> requiredType) {
        checkContext();
        return applicationContext.getBean(requiredType);
    }

    /**
     * Contains bean boolean.
     *
     * @param name the name
     * @return the boolean
     */
    public static boolean containsBean(String name) {
        checkContext();
        return applicationContext.containsBean(name);
    }

    /**
     * Gets bean.
     *
     * @param <T>          the type parameter
     * @param name         the name
     * @param requiredType the required type
     * @return the bean
     */
    public static <T> T getBean(String name, Class<T> requiredType) {
        checkContext();
        return applicationContext.getBean(name, requiredType);
    }

    /**
     * Gets bean names for annotation.
     *
     * @param annotationType the annotation type
     * @return the bean names for annotation
     */
    public static String[] getBeanNamesForAnnotation(Class<? extends Annotation> annotationType) {
        checkContext();
        return applicationContext.getBeanNamesForAnnotation(annotationType);
    }

    /**
     * Gets bean names for type.
     *
     * @param type the type
     * @return the bean names for type
     */
    public static String[] getBeanNamesForType(Class<?> type) {
        checkContext();
        return applicationContext.getBeanNamesForType(type);
    }

    /**
     * Gets beans of type.
     *
     * @param <T>       the type parameter
     * @param classType the class type
     * @return the beans of type
     */
    public static <T> Map<String, T> getBeansOfType(Class<T> classType) {
        checkContext();
        return applicationContext.getBeansOfType(classType);
    }

    /**
     * Gets beans with annotation.
     *
     * @param annotationType the annotation type
     * @return the beans with annotation
     */
    public static Map<String, Object> getBeansWithAnnotation(Class<? extends Annotation> annotationType) {
        checkContext();
        return applicationContext.getBeansWithAnnotation(annotationType);
    }

    /**
     * Gets beans with annotation to list.
     *
     * @param <T>            the type parameter
     * @param annotationType the annotation type
     * @return the beans with annotation to list
     */
    public static <T> List<T> getBeansWithAnnotationToList(Class<? extends Annotation> annotationType) {
        checkContext();
        // Raw copy of the bean values. T is not checked, so a wrong element type fails only when
        // an element is used.
        return new ArrayList(applicationContext.getBeansWithAnnotation(annotationType).values());
    }

    /**
     * Gets bean definition names.
     *
     * @return the bean definition names
     */
    public static String[] getBeanDefinitionNames() {
        checkContext();
        return applicationContext.getBeanDefinitionNames();
    }

    /**
     * Publish event.
     *
     * @param event the event
     */
    public static void publishEvent(ApplicationEvent event) {
        checkContext();
        applicationContext.publishEvent(event);
    }

    /**
     * Gets application name.
     *
     * @return the application name
     */
    public static String getApplicationName() {
        // Reads the property directly, so it is null when unset.
        checkContext();
        return applicationContext.getEnvironment().getProperty(Constants.APP_NAME_ENV_KEY);
    }

    /**
     * Returns the raw spring.application.domain property, null when unset, without the
     * application-name fallback that DomainHelper.currentDomain applies.
     */
    public static String getDomain() {
        checkContext();
        return applicationContext.getEnvironment().getProperty("spring.application.domain");
    }

    /**
     * Gets active profiles.
     *
     * @return the active profiles
     */
    public static String[] getActiveProfiles() {
        checkContext();
        return applicationContext.getEnvironment().getActiveProfiles();
    }

    /**
     * Check context.
     */
    private static void checkContext() {
        // Guards every accessor above that calls it, so lookups cannot run before a context has
        // been set.
        Asserts.nonNull(applicationContext, "application context not init");
    }
}
