/*
 * Pairs a node's name with its storage path; both fields are final and unchecked, so either may be
 * null.
 */
package locator;

import java.io.Serializable;

/**
 * One step of a Locator: the node's name and its path in its storage (a document URI, or a
 * cloud item id; null for the cloud root).
 */
public final class PathComponent implements Serializable {

	public final String name;
	public final String path;

	public PathComponent(String name, String path) {
		this.name = name;
		this.path = path;
	}
}
