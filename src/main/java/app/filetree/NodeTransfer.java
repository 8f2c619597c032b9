/*
 * Copies a file node or a whole folder tree into a target folder. copyNode picks the top-level
 * name according to the NamePolicy and then calls copyFolder, which recurses, or copyFile, which
 * streams the content. Under GenerateUniqueNames a NameResolver produces replacement names: the
 * top-level name is checked against the target's children, and the names inside each copied folder
 * are checked against each other. A null name from the resolver skips that node, and files whose
 * mime type has no extension in the MimeTypeMap are skipped as well.
 */
package app.filetree;

import vfs.FileSystemException;
import vfs.MimeTypeMap;
import vfs.Name;
import vfs.NameResolver;
import vfs.Node;
import vfs.NodeUtils;

import util.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

public class NodeTransfer {
    public static void copyNode(MimeTypeMap supportedFileTypes, Node nodeToImportInto, Node nodeToImport, NamePolicy collisionPolicy, NameResolver namesGenerator) throws FileSystemException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        Preconditions.checkNotNull(nodeToImportInto, "targetNode");
        if (nodeToImportInto.isFile()) throw new IllegalArgumentException("targetNode should be a folder");
        Preconditions.checkNotNull(nodeToImport, "sourceNode");
        Preconditions.checkNotNull(namesGenerator, "namesGenerator");
        // A collision is looked for only under GenerateUniqueNames; LeaveAsIs keeps the name even
        // if the target already has a child with that name.
        boolean nameConflictResolutionRequired = collisionPolicy == NamePolicy.GenerateUniqueNames && nodeToImportInto.findChildren(nodeToImport.getName()) != null;
        Name resolvedName = nameConflictResolutionRequired ? namesGenerator.resolve(nodeToImport.getName(), NodeUtils.getChildNames(nodeToImportInto)) : nodeToImport.getName();
        // A null resolved name means nothing is copied.
        if (resolvedName == null) return;
        if (nodeToImport.isFolder()) {
            copyFolder(supportedFileTypes, nodeToImportInto, nodeToImport, resolvedName, collisionPolicy, namesGenerator);
        } else if (supportedFileTypes.getRawType(resolvedName.mimeType) != null) {
            copyFile(nodeToImportInto, resolvedName, namesGenerator, nodeToImport);
        }
    }

    private static void copyFile(Node nodeToImportInto, Name resolvedName, NameResolver namesGenerator, Node nodeToImport) throws FileSystemException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        InputStream stream = null;
        try {
            stream = nodeToImport.getContentStream();
            nodeToImportInto.createFile(resolvedName, namesGenerator, stream);
        } finally {
            // A failure to close is printed rather than thrown, so an exception from createFile is
            // not replaced by it.
            if (stream != null) try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void copyFolder(MimeTypeMap supportedFileTypes, Node nodeToImportInto, Node nodeToImport, Name nameOfFolderUnderImportingNodeInTargetNode, NamePolicy policy, NameResolver namesGenerator) throws FileSystemException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        if (nodeToImport.isFile()) throw new IllegalArgumentException("sourceNode should be folder node");
        // Only the name string is passed, so the mime type of the resolved Name is not used for
        // folders.
        Node newFolderNode = nodeToImportInto.createFolder(nameOfFolderUnderImportingNodeInTargetNode.name);
        if (newFolderNode == null) throw new IllegalStateException("we have created sourceNode, but it didn't here ?");
        List<Node> childrenToCopy = nodeToImport.getChildren();
        // Child names are resolved only against each other, not against what newFolderNode already
        // contains.
        List<Name> resultNames = applyNamePolicy(namesOf(childrenToCopy), policy, namesGenerator);
        // The loop below pairs each child with its name by index, so both lists must have the same
        // length.
        if (childrenToCopy.size() != resultNames.size()) throw new IllegalStateException("resultNames has wrong length");
        for (int i = 0; i < childrenToCopy.size(); i++) {
            Node childToCopy = childrenToCopy.get(i);
            Name resultNameOfChild = resultNames.get(i);
            if (resultNameOfChild == null) continue;
            if (childToCopy.isFolder()) copyFolder(supportedFileTypes, newFolderNode, childToCopy, resultNameOfChild, policy, namesGenerator);
            else if (supportedFileTypes.getRawType(resultNameOfChild.mimeType) != null) copyFile(newFolderNode, resultNameOfChild, namesGenerator, childToCopy);
        }
    }

    public enum NamePolicy {
        LeaveAsIs,
        GenerateUniqueNames
    }

    /**
     * Names are kept in the same order as the children, so index i in copyFolder refers to the
     * same child in both lists.
     */
    public static List<Name> namesOf(List<Node> children) {
        List<Name> result = new ArrayList<>(children.size());
        for (Node child : children) result.add(child.getName());
        return result;
    }

    private static List<Name> applyNamePolicy(List<Name> names, NamePolicy policy, NameResolver namesGenerator) {
        switch (policy) {
            case LeaveAsIs:
                return names;
            case GenerateUniqueNames:
                return makeNamesUnique(names, namesGenerator);
            default:
                throw new IllegalArgumentException("unknown SameNamesInSameFolderPolicy");
        }
    }

    public static Name uniqueName(Node parent, Name name, NameResolver namesGenerator) {
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(namesGenerator, "namesGenerator");
        // The resolver sees the names of all current children of the parent.
        return parent.findChildren(name) != null ? namesGenerator.resolve(name, namesOf(parent.getChildren())) : name;
    }

    /**
     * Returns a growable ArrayList, unlike the fixed list from Collections.singletonList.
     */
    public static <Item> List<Item> singletonList(Item item) {
        ArrayList<Item> list = new ArrayList<>(1);
        list.add(item);
        return list;
    }

    private static List<Name> makeNamesUnique(List<Name> names, NameResolver namesGenerator) {
        List<Name> result = new ArrayList<>(names);
        for (int i = 0; i < names.size(); i++) {
            Name originalName = result.get(i);
            // The current slot is removed first so a name is not checked against itself; entries
            // before i are already resolved, and entries after i are still the originals.
            result.remove(i);
            // For two names "a", "a": slot 0 is resolved against ["a"] to some r0, then slot 1 is
            // resolved against [r0].
            result.add(i, namesGenerator.resolve(originalName, result));
        }
        return result;
    }
}
