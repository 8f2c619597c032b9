/*
 * Gives access to a storage's root node and finds a node by its Locator.
 */
package vfs;

import locator.Locator;

public interface NodeProvider {
	
	Node getRoot();
	
	Node findNode(Locator locator);
	
}
