package vfs;

import java.util.List;

/**
 * An interface that describes a name resolver.
 * A name resolver is called when a name conflict occurs during <tt>Node.copyHere()</tt>
 * or <tt>Node.createFile()</tt>. A name conflict occurs when a node of file target storage
 * has the same name as a node of file source storage that is being created or copied.
 */
public interface NameResolver {
	/**
	 * Resolves a name conflict between a file specified by <tt>Node</tt> or
	 * <tt>InputStream</tt> and a file with the same name specified by
	 * <tt>newName</tt>.
	 * <p>
	 * The resolver can return <tt>newName</tt> (which means 'replace existing file
	 * with the given one), new name for the file (which means 'rename the file
	 * being created or copied to the returned name') or null (which means 'skip copying/creation')
	 * </p>
	 * @param newName name of a node being created or copied
	 * @param existingNames existing names in the target folder
	 * @return an instance of <tt>Name</tt> object that consists of name and mimeType.
	 * The result can also be null (as a marker that the copying or saving operation is cancelled by this)
	 */
	public Name resolve(Name newName, List<Name> existingNames);
	
}
