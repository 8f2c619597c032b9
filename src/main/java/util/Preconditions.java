/*
 * Throws on the first failed check and puts the argument name in the message. Each emptiness check
 * calls checkNotNull first, so a null argument gives NullPointerException and an empty one gives
 * IllegalArgumentException; checkNotEmpty("", "namespace") throws "namespace must not be empty".
 */
package util;

import java.util.Collection;

/**
 * Argument checks that throw at once, naming the argument that failed.
 */
public final class Preconditions {

	private Preconditions() {
	}

	public static void checkNotNull(Object value, String name) {
		if (value == null)
			throw new NullPointerException(name + " must not be null");
	}

	public static void checkNotEmpty(String value, String name) {
		checkNotNull(value, name);
		if (value.isEmpty())
			throw new IllegalArgumentException(name + " must not be empty");
	}

	public static void checkNotEmpty(Collection<?> value, String name) {
		checkNotNull(value, name);
		if (value.isEmpty())
			throw new IllegalArgumentException(name + " must not be empty");
	}

	public static void checkArrayNotEmpty(byte[] value, String name) {
		checkNotNull(value, name);
		if (value.length == 0)
			throw new IllegalArgumentException(name + " must not be empty");
	}
}
