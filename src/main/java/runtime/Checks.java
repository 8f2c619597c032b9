package runtime;

public final class Checks {

	private Checks() {
	}

	/**
	 * Throws NullPointerException naming the parameter when value is null.
	 */
	public static void checkParameterNotNull(Object value, String name) {
		if (value == null) {
			throw new NullPointerException("Parameter specified as non-null is null: " + name);
		}
	}

	/**
	 * Null-safe equals: two nulls are equal, a null and a non-null are not.
	 */
	public static boolean areEqual(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}
}
