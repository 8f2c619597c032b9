/*
 * Identifies a node by a service namespace and a leaf-first list of path components, and converts
 * that address to text and back. The constructor rejects an empty namespace or an empty list and
 * keeps its own copy, so later changes to the caller's list do not reach it. toStringWithIds
 * writes from the root down and parse adds components back leaf first, so a round trip keeps the
 * order. getNamePath gives the names only, without the root.
 */
package locator;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.Preconditions;

/**
 * Address of a node: the name of the service that holds it and the path components from the node
 * up to the root (leaf first). As text (toStringWithIds) it reads
 * "namespace://root/child/leaf", each component being its encoded name, then "|" and its encoded
 * path when it has one; parse reads that text back.
 */
public final class Locator implements Serializable {

	private static final String SEPARATOR = "://";
	private static final String CHARSET = "UTF-8";

	private final String namespace;
	private final List<PathComponent> components;

	public Locator(String namespace, List<PathComponent> components) {
		Preconditions.checkNotEmpty(namespace, "namespace");
		Preconditions.checkNotEmpty(components, "components");
		this.namespace = namespace;
		this.components = new ArrayList<>(components);
	}

	/**
	 * The name of the service that holds the node, as registered in the ServiceRegistry.
	 */
	public String getNamespace() {
		return namespace;
	}

	public List<PathComponent> getComponents() {
		return Collections.unmodifiableList(components);
	}

	/**
	 * The name of the node itself.
	 */
	public String nodeName() {
		// Index 0 is the leaf; the constructor guarantees the list is never empty.
		return components.get(0).name;
	}

	/**
	 * The names below the root, root side first: "/" for the root, "/a/b" for b in a.
	 */
	public String getNamePath() {
		StringBuilder path = new StringBuilder();
		// Starts at size - 2 to leave out the root. Components [b, a, root] give "/a/b", and a
		// lone root gives "/" because the loop does not run.
		for (int i = components.size() - 2; i >= 0; i--)
			path.append('/').append(components.get(i).name);
		return path.length() == 0 ? "/" : path.toString();
	}

	public String toStringWithIds() {
		StringBuilder text = new StringBuilder(namespace).append(SEPARATOR);
		for (int i = components.size() - 1; i >= 0; i--) {
			PathComponent component = components.get(i);
			// URL encoding turns "/" into %2F and "|" into %7C, so a name or path holding either
			// cannot break the splitting in parse.
			text.append(encode(component.name));
			if (component.path != null)
				text.append('|').append(encode(component.path));
			if (i > 0)
				text.append('/');
		}
		return text.toString();
	}

	@Override
	public String toString() {
		return toStringWithIds();
	}

	/**
	 * Reads the text that toStringWithIds writes; null when the text is not a locator.
	 */
	public static Locator parse(String text) {
		if (text == null)
			return null;
		int separator = text.indexOf(SEPARATOR);
		if (separator <= 0)
			return null;
		String namespace = text.substring(0, separator);
		String[] parts = text.substring(separator + SEPARATOR.length()).split("/", -1);
		List<PathComponent> components = new ArrayList<>(parts.length);
		try {
			for (int i = parts.length - 1; i >= 0; i--) {
				int bar = parts[i].indexOf('|');
				String name = bar < 0 ? parts[i] : parts[i].substring(0, bar);
				String path = bar < 0 ? null : decode(parts[i].substring(bar + 1));
				components.add(new PathComponent(decode(name), path));
			}
		} catch (IllegalArgumentException e) {
			return null;
		}
		return new Locator(namespace, components);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
