/*
 * Looks up display strings by key in a resource bundle loaded once when the class initializes, so
 * an absent key never throws to callers.
 */
package com.ibm.eric;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ERICMessages {

	private static final String BUNDLE_NAME = "com.ibm.eric.ERICPlugin";

	private static final ResourceBundle RESOURCE_BUNDLE =
		ResourceBundle.getBundle(BUNDLE_NAME);

	private ERICMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key "abc" comes back as "!abc!", marking it in the UI.
			return '!' + key + '!';
		}
	}
}
