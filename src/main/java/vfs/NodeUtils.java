/*
 * Static helpers for node operations: a copy check and listing the names of a folder's children.
 */
package vfs;

import java.util.ArrayList;
import java.util.List;

import locator.Locator;
import util.Preconditions;

public class NodeUtils {
	
	/**
	 * After the null checks, this returns true for every pair of locators.
	 */
	public static boolean canCopy(Locator target, Locator source) {
		Preconditions.checkNotNull(target, "target");
		Preconditions.checkNotNull(source, "source");
		
		return true;
	}
	
	/**
	 * Throws for a file node. Names keep getChildren order, giving a List<Name> in the form
	 * NameResolver.resolve takes for existingNames.
	 */
	public static List<Name> getChildNames(Node folder) {
		Preconditions.checkNotNull(folder, "folder");
		if (!folder.isFolder())
			throw new IllegalArgumentException("folder should be folder, not file");
		
		List<Node> children = folder.getChildren();
		List<Name> childNames = new ArrayList<Name>(children.size());
		for (Node child : children)
			childNames.add(child.getName());
		return childNames;
	}
	
}
