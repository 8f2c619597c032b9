/*
 * isEmpty treats null like an empty string. isValidFileName applies its rules in order: null,
 * blank and length first, then the names "." and "..", then one scan over the characters.
 */
package util;

/**
 * String checks.
 */
public final class Strings {

	private static final String FORBIDDEN_FILE_NAME_CHARS = "/\\:*?\"<>|";

	private Strings() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * A file or folder name: not blank, not "." or "..", at most 255 characters, without path
	 * separators, the characters that file systems reserve or control characters.
	 */
	public static boolean isValidFileName(String name) {
		if (name == null || name.trim().isEmpty() || name.length() > 255)
			return false;
		if (name.equals(".") || name.equals(".."))
			return false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// c < ' ' covers the control characters 0 to 31. "a*b" fails on the '*'.
			if (c < ' ' || FORBIDDEN_FILE_NAME_CHARS.indexOf(c) >= 0)
				return false;
		}
		return true;
	}
}
