package vfs;

import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Date;
import java.util.List;

import locator.Locator;

/**
 * Serializable, so implementations must keep their fields serializable.
 */
public interface Node extends Serializable {
	
	/**
	 * Returned by copyHere; CantBeCopiedHere reports a refusal without throwing.
	 */
	public static enum CopyResult {
		Success,
		CantBeCopiedHere
		
	}
	
	/**
	 * @return locator, which indicates this Node
	 */
	Locator getLocator();
	
	/**
	 * Creates a new file on this node
	 * @param name file name
	 * @param nameResolver resolver of collisions of file names
	 * @param content file content
	 * @return node for new file
	 * @throws FileSystemException
	 */
	Node createFile(Name name, NameResolver nameResolver, InputStream content)
			throws FileSystemException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException;
	
	/**
	 * @return <code>true</code> if this node is a file, <code>false</code> if node is a folder
	 */
	boolean isFile();
	
	/**
	 * Renames the current node
	 * @param newName new name
	 * @throws FileSystemException
	 */
	void rename(Name newName) throws FileSystemException;
	
	/**
	 * Creates a folder with the given name under this node and returns the node for this folder
	 * @param name folder name
	 * @return a node of the new folder
	 * @throws FileSystemException
	 */
	Node createFolder(String name) throws FileSystemException, KeyManagementException,
			KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException;
	
	/**
	 * Copies the given node into this node.
	 * @param node node being copied
	 * @param nameResolver resolver of naming conflicts
	 * @return a value indicating whether the operation was successful or not
	 * @throws FileSystemException
	 */
	CopyResult copyHere(Node node, NameResolver nameResolver) throws FileSystemException,
			KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException;
	
	/**
	 * Deletes this node
	 * @throws FileSystemException
	 */
	void delete() throws FileSystemException;
	
	/**
	 * @return true if this node is a folder, false if this node is a file
	 */
	boolean isFolder();
	
	/**
	 * @return name of this node (file name or folder name)
	 */
	Name getName();
	
	/**
	 * @return content as <tt>InputStream</tt>
	 * @throws FileSystemException
	 */
	InputStream getContentStream() throws FileSystemException;
	
	/**
	 * @return path
	 */
	String getPath();
	
	/**
	 * Finds (possibly empty) list of nodes which names are equal to name
	 * @param name name of a child to find
	 * @return found nodes
	 */
	List<Node> findChildren(Name name);
	
	/**
	 * May return null, as the default ArtificialNode does.
	 */
	Node getParent();
	
	/**
	 * @return children of this folder
	 */
	List<Node> getChildren();
	
	/**
	 * @return modification date
	 */
	Date getModificationDate();
	
}
