package com.selderix.sdk.insertcard.utils;

import java.lang.reflect.Method;

/**
 * Reads Android system properties through the hidden android.os.SystemProperties class.
 */
public class SystemProperties {

	/**
	 * Returns the value of the system property key, or def when the property is unset or empty or
	 * the platform class cannot be reached.
	 */
	public static String getSystemProperty(String key, String def) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			String value = (String) get.invoke(null, key, def);
			return (value == null || value.isEmpty()) ? def : value;
		} catch (Exception e) {
			return def;
		}
	}
}
