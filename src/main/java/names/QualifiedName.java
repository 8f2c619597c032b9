/*
 * Wraps the text of a qualified name with value equality. equals and hashCode both use the text,
 * so equal names hash alike; the text must not be null, because both methods dereference it.
 */
package names;

/**
 * A dot-separated qualified name such as "kotlin.Deprecated". Two names are equal when their text
 * is equal.
 */
public final class QualifiedName {

	private final String name;

	public QualifiedName(String name) {
		this.name = name;
	}

	public String asString() {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof QualifiedName && name.equals(((QualifiedName) other).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
