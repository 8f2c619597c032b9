/*
 * Provides a placeholder folder node that has a name, a parent and a children list but no backing
 * storage. It always reports itself as a folder. Every operation that would need storage (locator,
 * content, creating, copying, renaming, deleting, searching children and modification date) throws
 * UnsupportedOperationException. getPath returns null.
 */
package vfs;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import locator.Locator;
import util.Preconditions;

public final class ArtificialNode implements Node {
	
	private Name name;
	
	private Node parent;
	
	private List<Node> children;
	
	/**
	 * The public constructor builds an empty name with an undefined MIME type and a null parent.
	 * Its children are also null, so getChildren returns null rather than an empty list.
	 */
	public ArtificialNode() {
		this(new Name("", MimeType.createUndefined()), null, null);
	}
	
	private ArtificialNode(Name name, Node parent, List<Node> children) {
		Preconditions.checkNotNull(name, "name");
		this.name = name;
		this.parent = parent;
		this.children = children;
	}
	
	@Override
	public Locator getLocator() {
		throw new UnsupportedOperationException("ArtificalNode doesn't supports getLocator");
	}
	@Override
	public Node createFile(Name name, NameResolver nameResolver, InputStream content) {
		throw new UnsupportedOperationException("ArtificialNode doesn't supports createNewFile");
	}
	
	/**
	 * isFolder always returns true, so this always returns false.
	 */
	@Override
	public boolean isFile() {
		return !isFolder();
	}
	
	@Override
	public void rename(Name name) {
		throw new UnsupportedOperationException("ArtificialNode doesn't supports rename");
	}
	
	@Override
	public Node createFolder(String name) {
		throw new UnsupportedOperationException("ArtificialNode doesn't supports createFolder");
	}
	
	@Override
	public Node.CopyResult copyHere(Node node, NameResolver nameResolver) {
		throw new UnsupportedOperationException("ArtificialNode doesn't supports copyHere");
	}
	
	@Override
	public void delete() {
		throw new UnsupportedOperationException("ArtificialNode doesn't supports delete");
	}
	
	@Override
	public boolean isFolder() {
		return true;
	}
	
	@Override
	public Name getName() {
		return name;
	}
	
	@Override
	public InputStream getContentStream() {
		throw new UnsupportedOperationException("ArtificialNode doesn't supports getContentStream");
	}
	
	@Override
	public String getPath() {
		return null;
	}
	
	@Override
	public List<Node> findChildren(Name name) {
		throw new UnsupportedOperationException("ArtificialNode doesn't supports getChild(Name)");
	}
	
	@Override
	public Node getParent() {
		return parent;
	}
	
	@Override
	public List<Node> getChildren() {
		return children;
	}
	
	@Override
	public Date getModificationDate() {
		throw new UnsupportedOperationException("ArtificialNode doesn't supports getModificationDate");
	}
	
}
