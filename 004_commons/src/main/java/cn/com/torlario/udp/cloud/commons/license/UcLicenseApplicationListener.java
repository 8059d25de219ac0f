/*
 * Verifies the product license once the application context is initialized, and shuts down the JVM
 * if the check fails. It first copies any dashed license.* properties into camel-case keys held in
 * a low-priority property source. It then reads the model, the inline content or file path, and
 * the mac file, and hands them to the LicenseManager singleton. In bootstrap mode only the child
 * context is checked, and a static flag makes later events return at once.
 */
package cn.com.torlario.udp.cloud.commons.license;

import cn.com.torlario.license.LicenseException;
import cn.com.torlario.license.LicenseManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * Description: 启动时校验许可证，校验失败则退出
 *
 */
public class UcLicenseApplicationListener implements ApplicationListener<ApplicationContextInitializedEvent>,
		Ordered {

	/**
	 * 产品代码,为10位数字
	 */
	private static final String PRODUCT_CODE = "0000001122";

	/**
	 * 预留信息
	 */
	private static final String EXPEND_INFO = "YUDP";

	/**
	 * Bootstrap mode is on when this property is true (it defaults to false), or whenever the
	 * marker class is on the classpath.
	 */
	private static final String BOOTSTRAP_ENABLED_PROPERTY = "spring.cloud.bootstrap.enabled";

	private static final String MARKER_CLASS = "org.springframework.cloud.bootstrap.marker.Marker";

	/**
	 * Evaluated once at class load, so the classpath probe is not repeated for each event.
	 */
	private static final boolean MARKER_CLASS_EXISTS = markerClassExists();

	private static final String CLASSPATH_SCHEME = "classpath:";

	private static final String FILE_SCHEME = "file:";

	/**
	 * 授权型号
	 */
	public static final String LICENSE_KEY_MODEL = "license.license-model";
	/**
	 * 证书内容,比如有的是证书放数据库中，则使用此配置
	 */
	public static final String LICENSE_KEY_CONTEXT = "license.license-context";
	/**
	 * 证书文件路径
	 */
	public static final String LICENSE_KEY_FILE = "license.license-file";
	/**
	 * Mac信息文件路径
	 */
	public static final String LICENSE_KEY_MAC_FILE = "license.license-mac-file";

    /**
     * 配置源名称
     */
    private static final String SOURCE_NAME = "udp-cloud-license.properties";

    /**
     * checkLicense reads only these camel-case keys; locate fills them from the dashed keys, for
     * example license.license-file=lic.dat becomes license.licenseFile=lic.dat.
     */
    public static final String BOOT_LICENSE_KEY_MODEL = "license.licenseModel";

    public static final String BOOT_LICENSE_KEY_CONTEXT = "license.licenseContext";

    public static final String BOOT_LICENSE_KEY_FILE = "license.licenseFile";

    public static final String BOOT_LICENSE_KEY_MAC_FILE = "license.licenseMacFile";

	/**
	 * Static, so it is shared by every listener instance and context. It is set only in bootstrap
	 * mode, after a child-context check has passed.
	 */
	private static final AtomicBoolean checked = new AtomicBoolean(false);

	private final DefaultResourceLoader resourceLoader = new DefaultResourceLoader();

	@Override
	public void onApplicationEvent(ApplicationContextInitializedEvent event) {
		if (checked.get()) {
			return;
		}

		ConfigurableApplicationContext context = event.getApplicationContext();
		// 将短横线形式的配置映射为驼峰形式
		this.locate(context);
		// Outside bootstrap mode every event runs the check and the flag is never set. In
		// bootstrap mode the parent (bootstrap) context is skipped.
		if (bootstrapEnabled(context.getEnvironment())) {
			// bootstrap 模式下只在子上下文中校验，防止重复校验
			if (context.getParent() != null) {
				this.checkLicense(context);
				// This is reached only after a successful check, because every failure path calls
				// exit.
				checked.set(true);
			}
		}
		else {
			this.checkLicense(context);
		}
	}

	/**
	 * 注册证书相关参数
	 */
	private void locate(ConfigurableApplicationContext context) {
        ConfigurableEnvironment env = context.getEnvironment();

        Map<String, Object> map = new LinkedHashMap<>();

        // A key is copied only when its dashed form is present; a null value leaves that key out
        // of the map.
        if (env.getProperty(LICENSE_KEY_MODEL) != null) {
            map.put(BOOT_LICENSE_KEY_MODEL, env.getProperty(LICENSE_KEY_MODEL));
        }
        if (env.getProperty(LICENSE_KEY_CONTEXT) != null) {
            map.put(BOOT_LICENSE_KEY_CONTEXT, env.getProperty(LICENSE_KEY_CONTEXT));
        }
        if (env.getProperty(LICENSE_KEY_FILE) != null) {
            map.put(BOOT_LICENSE_KEY_FILE, env.getProperty(LICENSE_KEY_FILE));
        }
        if (env.getProperty(LICENSE_KEY_MAC_FILE) != null) {
            map.put(BOOT_LICENSE_KEY_MAC_FILE, env.getProperty(LICENSE_KEY_MAC_FILE));
        }
        // If no dashed key was found, no property source is added at all.
        if (map.size() == 0) {
            return;
        }
        // addLast gives the copied values the lowest precedence, so a camel-case key that is
        // already defined in an earlier source wins.
        env.getPropertySources().addLast((PropertySource) new MapPropertySource(SOURCE_NAME, map));
	}

	private void checkLicense(ConfigurableApplicationContext context) {
        ConfigurableEnvironment environment = context.getEnvironment();

        /**
         * 授权型号
         */
        String licenseModel = environment.getProperty(BOOT_LICENSE_KEY_MODEL);
        /**
         * 证书内容
         */
        String licenseContext = environment.getProperty(BOOT_LICENSE_KEY_CONTEXT);
        /**
         * 证书文件路径(优先级低)
         */
        String licenseFile = environment.getProperty(BOOT_LICENSE_KEY_FILE);
        /**
         * 证书mac等相关信息文件路径
         */
        String licenseMacFile = environment.getProperty(BOOT_LICENSE_KEY_MAC_FILE);

        // Only a missing model falls back to PRO; an empty string is passed on as it is.
        if (licenseModel == null) {
            // 默认PRO
            licenseModel = "PRO";
        }

        InputStream licenseInputStream = null;
        // Inline content takes priority over the file path, and an empty value counts as absent.
        // getBytes uses the platform default charset.
        if (!StringUtils.isEmpty(licenseContext)) {
            licenseInputStream = new ByteArrayInputStream(licenseContext.getBytes());
        } else if (!StringUtils.isEmpty(licenseFile)) {
            licenseInputStream = getFileInputStream(licenseFile);
        }
        // The stream is null when neither property is set, or when the file lookup failed or hit
        // an IOException.
        if (licenseInputStream == null) {
            System.err.println("udp-cloud license check failure: license not found");
            // exit ends the JVM, so the LicenseManager steps below run only when a stream exists.
            this.exit(context);
        }

        // The singleton is configured with the model, stream and optional mac file before
        // initialize is called.
        LicenseManager lManager = LicenseManager.getInstance();
        lManager.setLicenseModel(licenseModel);
        lManager.setInputStream(licenseInputStream);
        if (licenseMacFile != null) {
            lManager.setMacFile(licenseMacFile);
        }
        try {
            // On success, initialize returns descriptive text, which is printed after trimming.
            String info = lManager.initialize(PRODUCT_CODE, EXPEND_INFO);
            System.out.println("udp-cloud license check success:\n" + info.trim());
        } catch (LicenseException e) {
            System.err.println("udp-cloud license check failure: " + e.getMessage().trim());
            this.exit(context);
        } catch (Exception e) {
            System.err.println("udp-cloud license check failure: " + e);
            this.exit(context);
        }
	}

	/**
	 * A path that starts with classpath: or file: is looked up only at that location. A bare path
	 * such as lic.dat tries file:lic.dat (relative to the working directory) first, then
	 * classpath:lic.dat. Any IOException gives null.
	 */
	private InputStream getFileInputStream(String path) {
		try {
			// 指定 classpath:|file:
			if (path.startsWith(CLASSPATH_SCHEME) || path.startsWith(FILE_SCHEME)) {
				Resource resource = resourceLoader.getResource(path);
				if (resource.exists()) {
					System.out.println("udp-cloud license file: " + resource.getURL());
					return resource.getInputStream();
				}
				else {
					System.err.println("udp-cloud license file not found: " + path);
				}
				return null;
			}

			// 先从当前目录下查找
			Resource fileResource = resourceLoader.getResource(FILE_SCHEME + path);
			if (fileResource.exists()) {
				System.out.println("udp-cloud license file: " + fileResource.getURL());
				return fileResource.getInputStream();
			}

			// 再从classpath根目录下查找
			Resource classPathResource = resourceLoader.getResource(CLASSPATH_SCHEME + path);
			if (classPathResource.exists()) {
				System.out.println("udp-cloud license file: " + classPathResource.getURL());
				return classPathResource.getInputStream();
			}

			System.err.println("udp-cloud license file not found: " + FILE_SCHEME + path + "," + CLASSPATH_SCHEME + path);
			return null;
		}
		catch (IOException e) {
			return null;
		}
	}

	/**
	 * 退出
	 */
	private void exit(ConfigurableApplicationContext context) {
		// The context is closed before the exit so that its shutdown callbacks run.
		context.close();

		System.exit(1);
	}

	/**
	 * 是否是boot阶段
	 */
	private boolean bootstrapEnabled(Environment environment) {
		return environment.getProperty(BOOTSTRAP_ENABLED_PROPERTY, Boolean.class, false)
				|| MARKER_CLASS_EXISTS;
	}

	private static boolean markerClassExists() {
		try {
			// A null class loader makes ClassUtils use its default class loader.
			ClassUtils.forName(MARKER_CLASS, null);
			return true;
		}
		catch (ClassNotFoundException e) {
			return false;
		}
	}

	@Override
	public int getOrder() {
		// Runs after listeners of higher precedence but ahead of those at LOWEST_PRECEDENCE.
		return Ordered.LOWEST_PRECEDENCE - 1000;
	}
}
