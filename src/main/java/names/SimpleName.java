/*
 * Wraps one identifier with value equality, in the same way as QualifiedName. equals and hashCode
 * read the identifier, so it must not be null; asString and toString both return it unchanged.
 */
package names;

/**
 * One identifier, such as a parameter or member name. Two names are equal when their text is equal,
 * so it can serve as a map key.
 */
public final class SimpleName {

	private final String identifier;

	public SimpleName(String identifier) {
		this.identifier = identifier;
	}

	public String asString() {
		return identifier;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SimpleName && identifier.equals(((SimpleName) other).identifier);
	}

	@Override
	public int hashCode() {
		return identifier.hashCode();
	}

	@Override
	public String toString() {
		return identifier;
	}
}
