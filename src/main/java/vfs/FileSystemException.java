/*
 * Checked exception for file system operations, carrying a message, a cause, or both.
 */
package vfs;

public class FileSystemException extends Exception {
	
	public FileSystemException(String message) {
		super(message);
	}
	
	public FileSystemException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public FileSystemException(Throwable cause) {
		super(cause);
	}
	
}
