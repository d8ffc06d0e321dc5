/*
 * Null-safe emptiness checks and stripping of a Chinese country prefix from phone numbers.
 */
package cn.com.talrolor.util;

public final class StringUtil {
	/**
	 * Whitespace counts as empty here: "  " gives true, whereas isNullOrEmpty("  ") gives false.
	 */
	public static boolean isEmpty(String stringValue) {
	    return (stringValue == null || stringValue.trim().length() == 0);
	  }

	public static boolean isNullOrEmpty(String stringValue) {
		if (stringValue == null || "".equals(stringValue)){
			return true;
		}
		return false;
	}

	/**
	 * Whitespace-only input also becomes "".
	 */
	public static String nullToEmpty(String nullString) {
	    if (isEmpty(nullString)) {
	      return "";
	    }

	    return nullString;
	  }
	
	/**
	 * Only "CN" is handled, and any other country code returns "". "8612345" and "+8612345" both
	 * become "12345". phoneNumber must be non-null when the code is "CN".
	 */
	public static String toRawNumber(String countryCode, String phoneNumber) {
		String rawNumberValue = "";
		if ("CN".equals(countryCode)) {
			if (phoneNumber.startsWith("86")) {
				rawNumberValue = phoneNumber.substring(2);
			} else {
				if (phoneNumber.startsWith("+86")) {
					rawNumberValue = phoneNumber.substring(3);
				} else {
					rawNumberValue = phoneNumber;
				}
			}

		}

		return rawNumberValue;
	}
}
