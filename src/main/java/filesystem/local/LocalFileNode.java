/*
 * Wraps an Android DocumentFile as a vfs.Node so local storage can be browsed, read, written,
 * renamed, copied into and deleted through content URIs. Each node keeps a reference to its parent
 * node, and getLocator walks those references to record a path from this node back to the root;
 * LocalNodeResolver rebuilds nodes from that path. The name and modification date are cached at
 * construction and refreshed only after a successful rename. Folder operations check the cached
 * folder flag, while getContentStream and getChildren ask the document itself.
 */
package filesystem.local;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import app.filetree.FileExtensions;
import app.filetree.NodeTransfer;

import util.StreamUtils;

import locator.Locator;
import locator.PathComponent;

import vfs.Name;
import vfs.NameResolver;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalFileNode implements vfs.Node {
    private final Context context;
    private final DocumentFile documentFile;
    private final LocalFileNode parent;
    private final vfs.MimeTypeMap typesMapper;
    /**
     * Holds the whole name for folders and the name without its extension for files; see setName.
     */
    private Name name;
    private Date lastModified;
    /**
     * Fixed at construction; isFolder, isFile and every folder-only operation rely on it.
     */
    private final boolean folder;

    /**
     * Queries the document for its folder flag, name and date; a null parent marks a root node.
     */
    public LocalFileNode(Context context, DocumentFile documentFile, LocalFileNode parent, vfs.MimeTypeMap typesMapper)
    {
        util.Preconditions.checkNotNull(context, "context");
        this.context = context;

        util.Preconditions.checkNotNull(documentFile, "file");
        this.documentFile = documentFile;
        this.parent = parent;

        util.Preconditions.checkNotNull(typesMapper, "typesMapper");
        this.typesMapper = typesMapper;

        this.folder = documentFile.isDirectory();
        setName(documentFile.getName(), this.folder);
        setLastModified(documentFile.lastModified());
    }

    /**
     * Takes the name and folder flag from the caller instead of querying the document, as
     * getChildren does with values it has already read; only the date is read from the document.
     */
    public LocalFileNode(Context context, DocumentFile documentFile, LocalFileNode parent, vfs.MimeTypeMap typesMapper, String fileName, boolean folder)
    {
        util.Preconditions.checkNotNull(context, "context");
        this.context = context;

        util.Preconditions.checkNotNull(documentFile, "file");
        this.documentFile = documentFile;
        this.parent = parent;

        util.Preconditions.checkNotNull(typesMapper, "typesMapper");
        this.typesMapper = typesMapper;

        this.folder = folder;
        setName(fileName, this.folder);
        setLastModified(documentFile.lastModified());
    }

    /**
     * Deletes depth-first, removing a directory's children before the directory itself. The first
     * failing delete throws at once, so entries removed before it stay removed and later siblings
     * are left in place.
     */
    private void deleteFile(DocumentFile file) throws vfs.FileSystemException
    {
        if(file.isDirectory())
        {
            DocumentFile[] children = file.listFiles();
            for(DocumentFile childNode : children)
            {
                deleteFile(childNode);
            }
        }
        if(!file.delete()) throw new vfs.FileSystemException("can't delete file " + file.getUri().getPath());
    }

    /**
     * A zero timestamp is stored as null, so getModificationDate returns null rather than the
     * epoch date.
     */
    private void setLastModified(long lastModified)
    {
        this.lastModified = lastModified == 0 ? null : new Date(lastModified);
    }

    @Override
    public Locator getLocator()
    {
        // Components run from this node up to the root
        List<PathComponent> components = new ArrayList<>();
        // Each component pairs the display name with the document URI string, which buildFileNode
        // later parses back.
        components.add(new PathComponent(getName().name, getPath()));
        LocalFileNode current = getParent();
        while(current != null)
        {
            components.add(new PathComponent(current.getName().name, current.getPath()));
            current = current.getParent();
        }
        // The locator name is the same string LocalFilesystem.getName returns.
        return new Locator("com-optixsoft-filesystem-local", components);
    }

    @Override
    public boolean isFile()
    {
        return !this.isFolder();
    }

    @Override
    public void rename(Name newName) throws vfs.FileSystemException
    {
        util.Preconditions.checkNotNull(newName, "newName");
        // The Name is turned into a full file name with its extension through the type map before
        // the document is renamed.
        String newFileName = FileExtensions.toFileName(newName, typesMapper);
        if(documentFile.renameTo(newFileName))
        {
            // After success the name is read back from the document rather than copied from
            // newName, and the date is refreshed; on failure both stay unchanged.
            setName(documentFile.getName(), folder);
            setLastModified(documentFile.lastModified());
        }
        else
        {
            throw new vfs.FileSystemException("local filesystem node renaming error");
        }
    }

    @Override
    public vfs.Node.CopyResult copyHere(vfs.Node sourceNode, vfs.NameResolver namesGenerator) throws vfs.FileSystemException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException
    {
        if (!this.isFolder()) throw new UnsupportedOperationException("non-folder nodes doesn't support copyHere");
        util.Preconditions.checkNotNull(sourceNode, "sourceNode");
        util.Preconditions.checkNotNull(namesGenerator, "namesGenerator");

        Locator sourceLocator = sourceNode.getLocator();
        // An incompatible pair of locators is reported as a result value, not an exception, and
        // nothing is copied.
        if (!vfs.NodeUtils.canCopy(this.getLocator(), sourceLocator)) return vfs.Node.CopyResult.CantBeCopiedHere;
        // Name clashes in this folder are resolved by generating unique names through
        // namesGenerator.
        NodeTransfer.copyNode(typesMapper, this, sourceNode, NodeTransfer.NamePolicy.GenerateUniqueNames, namesGenerator);
        return vfs.Node.CopyResult.Success;
    }

    @Override
    public void delete() throws vfs.FileSystemException
    {
        deleteFile(documentFile);
    }

    @Override
    public boolean isFolder()
    {
        return folder;
    }

    @Override
    public LocalFileNode createFolder(String folderName) {
        if(!this.isFolder()) throw new UnsupportedOperationException();
        // The folder name is passed as given, with no uniqueness step, unlike createFile.
        DocumentFile documentFile = this.documentFile.createDirectory(folderName);
        return new LocalFileNode(context, documentFile, this, typesMapper);
    }

    @Override
    public LocalFileNode createFile(Name fileName, NameResolver namesGenerator, InputStream contentsStream) throws vfs.FileSystemException
    {
        if(!this.isFolder()) throw new UnsupportedOperationException("can't create file for non-folder node");
        util.Preconditions.checkNotNull(fileName, "name");
        if(fileName.isEmpty()) throw new IllegalArgumentException("wrong name");
        util.Preconditions.checkNotNull(contentsStream, "contentsStream");
        // Steps: pick a name not yet taken in this folder, add its extension, create the document,
        // write the bytes, then look the new file up by name to return a freshly read node.
        Name newFileName = NodeTransfer.uniqueName(this, fileName, namesGenerator);
        String fullFileName = FileExtensions.toFileName(newFileName, typesMapper);
        DocumentFile documentFile = this.documentFile.createFile("application/scope", fullFileName);
        writeContent(documentFile, contentsStream);
        // The lookup uses the unique Name, which maps to the same fullFileName the document was
        // created with.
        List<vfs.Node> nodes = findChildren(newFileName);
        return (LocalFileNode) nodes.get(0);
    }

    /**
     * FileNotFoundException from opening the descriptor and IOException from copying both become
     * FileSystemException naming the target; a failure while closing is only printed.
     */
    private void writeContent(DocumentFile target, InputStream in) throws vfs.FileSystemException
    {
        FileOutputStream out = null;
        try
        {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(target.getUri(), "w");
            // Closing this stream closes the descriptor too, on every path.
            out = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
            StreamUtils.copy(in, out);
            // The close in finally repeats this one, which FileOutputStream allows.
            out.close();
            return;
        }
        catch (FileNotFoundException e)
        {
            throw new vfs.FileSystemException("can't open target file (" + target.getName() + ")");
        }
        catch (IOException e)
        {
            throw new vfs.FileSystemException("can't copy file from source to target (" + target.getName() + ")");
        }
        finally
        {
            try
            {
                if(out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public InputStream getContentStream() throws vfs.FileSystemException
    {
        // Checks the document itself rather than the cached folder flag.
        if(documentFile.isDirectory()) throw new UnsupportedOperationException("getContentStream can't be applied to directories");
        try {
            // The caller owns the returned stream and must close it.
            return context.getContentResolver().openInputStream(documentFile.getUri());
        } catch (FileNotFoundException e) {
            throw new vfs.FileSystemException(e);
        }
    }

    @Override
    public LocalFileNode getParent()
    {
        return parent;
    }

    @Override
    public String getPath()
    {
        // The full content URI string serves as the path and is what locator components store.
        return documentFile.getUri().toString();
    }

    @Override
    public List<vfs.Node> findChildren(Name name)
    {
        if(!this.isFolder())
            throw new UnsupportedOperationException("non-folder nodes doesn't supports getChild operation");
        util.Preconditions.checkNotNull(name, "name");
        if(name.isEmpty()) throw new IllegalArgumentException("name can't be empty string");
        String fullFileName = FileExtensions.toFileName(name, typesMapper);
        // findFile matches the exact file name including its extension, so at most one node is
        // returned; when nothing matches the result is null, not an empty list.
        DocumentFile file = documentFile.findFile(fullFileName);
        return file != null ? NodeTransfer.singletonList(new LocalFileNode(context, file, this, typesMapper)) : null;
    }

    public void setName(String documentFileName, boolean isFolder)
    {
        // Folders keep their full name; file names go through FileExtensions.splitExtension
        // against the type map.
        this.name = isFolder ? Name.fromString(documentFileName) : FileExtensions.splitExtension(documentFileName, typesMapper);
    }

    @Override
    public List<vfs.Node> getChildren()
    {
        if(!documentFile.isDirectory()) throw new UnsupportedOperationException("file is not a directory");
        DocumentFile[] documentFileChildren = documentFile.listFiles();
        List<vfs.Node> children = new ArrayList<>(documentFileChildren.length);
        for(DocumentFile documentFileChild : documentFileChildren)
        {
            boolean isFolder = documentFileChild.isDirectory();
            String fileName = documentFileChild.getName();
            // Folders are always listed; files appear only when the type map supports their
            // extension, so other files are hidden from the tree.
            if (isFolder || FileExtensions.hasSupportedExtension(fileName, typesMapper))
            {
                // Passes the name and flag already read to avoid querying each child again.
                LocalFileNode childNode = new LocalFileNode(context, documentFileChild, this, typesMapper, fileName, isFolder);
                children.add(childNode);
            }
        }
        return children;
    }

    @Override
    public Date getModificationDate()
    {
        return lastModified;
    }

    @Override
    public Name getName()
    {
        return name;
    }
}
