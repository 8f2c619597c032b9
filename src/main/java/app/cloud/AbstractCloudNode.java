/*
 * Wraps a CloudItem as a node of the virtual file system, and serves folder operations through the
 * CloudApiClient singleton. The item's id is the parent id for uploads and new folders, and
 * getPath() is the key for listing children. Children are rebuilt on each call from two listing
 * requests, one for folders and one for files. createFile reads the whole stream into memory,
 * gzips it, picks a free name among existing children, and uploads the compressed bytes.
 * Subclasses supply getPath, getName and getLocator.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cloud2.CloudApiClient;
import app.filetree.FileExtensions;
import app.filetree.NodeTransfer;
import util.StreamUtils;
import model.CloudItem;
import locator.Locator;
import util.Preconditions;
import vfs.FileSystemException;
import vfs.MimeTypeMap;
import vfs.Name;
import vfs.NameResolver;
import vfs.Node;
import vfs.NodeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public abstract class AbstractCloudNode implements Node {

    /**
     * Null for the root. getParent returns it, and CloudNode.getLocator walks these links up to
     * the top.
     */
    protected Node parent;

    /**
     * Supplies the id and type. isFolder dereferences it, so it must not be null even though the
     * constructor checks only typesMapper.
     */
    protected CloudItem item;

    protected MimeTypeMap typesMapper;

    public AbstractCloudNode(@NonNull CloudItem item, @Nullable Node parent, @NonNull MimeTypeMap typesMapper) {
        this.item = item;
        this.parent = parent;

        Preconditions.checkNotNull(typesMapper, "typesMapper");
        this.typesMapper = typesMapper;
    }

    /**
     * Creates cloud disk folder
     * @param name Folder name
     * @return CloudItem of created folder
     */
    @NonNull
    private CloudItem createCollection(@NonNull
                                String name) throws FileSystemException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // The folder is created under this item's id. For the root this is whatever id
        // CloudItem.createRoot gives it.
        String parentId = item != null ? item.id : null;
        return CloudApiClient.getInstance().createCollection(name, parentId);
    }

    @NonNull
    private List<CloudItem> getFiles() {
        // getPath() is the listing key, so listing the root passes null.
        return CloudApiClient.getInstance().listFiles(getPath());
    }

    @NonNull
    private List<CloudItem> getFolders() {
        return CloudApiClient.getInstance().listCollections(getPath());
    }


    @NonNull
    @Override
    public Node createFile(@NonNull Name name, @NonNull NameResolver namesGenerator, @NonNull InputStream contentsStream) throws FileSystemException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {

        // The folder check runs before the null checks, so a file node throws
        // UnsupportedOperationException even when the arguments are null.
        if (!isFolder()) {
            throw new UnsupportedOperationException("createNewFile is undefined for non-folder entities");
        }

        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(namesGenerator, "namesGenerator");
        Preconditions.checkNotNull(contentsStream, "contentsStream");

        ByteArrayOutputStream out = null;
        GZIPOutputStream gzipOutputStream = null;

        try {
            out = new ByteArrayOutputStream();
            gzipOutputStream = new GZIPOutputStream(out);

            // The whole source is buffered in memory before compressing. contentsStream is not
            // closed here.
            byte[] buffer = StreamUtils.readBytes(contentsStream);

            gzipOutputStream.write(buffer);
            // Closing the gzip stream writes the trailer into out. It must happen before
            // toByteArray, or the uploaded bytes would be an incomplete archive.
            gzipOutputStream.close();

            out.close();
            byte[] zipped = out.toByteArray();

            // Looks at this folder's current children through namesGenerator, so an existing name
            // yields a variant instead of a clash.
            Name uniqueName = NodeTransfer.uniqueName(this, name, namesGenerator);

            // Turns the Name and its mime type into a file name string with an extension, using
            // typesMapper.
            String fileName = FileExtensions.toFileName(uniqueName, typesMapper);
            String parentId = item != null ? item.id : null;

            CloudItem newItem = CloudApiClient.getInstance().createFile(fileName, parentId, zipped);

            return new CloudNode(newItem, this, typesMapper);

        } catch (IOException e) {
            // IOException from reading or compressing is wrapped. Exceptions from the upload call
            // pass through unchanged.
            throw new FileSystemException("GZIP files error", e);

        } finally {
            try {
                out.close();
                gzipOutputStream.close();

            } catch (IOException ignored) {}
        }
    }

    @Override
    public boolean isFile() {
        return !isFolder();
    }

    @NonNull
    @Override
    public Node createFolder(@NonNull String name) throws FileSystemException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {

        // Unlike createFile, the name is validated before the folder check.
        Preconditions.checkNotEmpty(name, "name");

        if (!isFolder()) {
            throw new UnsupportedOperationException("createFolder is undefined for non-folder entities");
        }

        CloudItem newItem = createCollection(name);

        return new CloudNode(newItem, this, typesMapper);
    }

    @Override
    public CopyResult copyHere(@NonNull Node sourceNode, @NonNull NameResolver namesGenerator) throws FileSystemException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {

        if (!isFolder()) {
            throw new UnsupportedOperationException("non-folder nodes doesn't support copyHere");
        }

        Preconditions.checkNotNull(sourceNode, "sourceNode");
        Preconditions.checkNotNull(namesGenerator, "namesGenerator");

        Locator source = sourceNode.getLocator();
        Locator dest = this.getLocator();

        // A refused copy is reported as a result value, not an exception.
        if (!NodeUtils.canCopy(dest, source)) {
            return CopyResult.CantBeCopiedHere;
        }

        // Nodes of this or another namespace are transferred: the cloud has no copy of its own
        NodeTransfer.copyNode(typesMapper, this, sourceNode, NodeTransfer.NamePolicy.LeaveAsIs, namesGenerator);

        return CopyResult.Success;
    }

    @Override
    public boolean isFolder() {
        // Every type other than Collection counts as a file, which is what isFile relies on.
        return item.getType() == CloudItem.ItemType.Collection;
    }

    @NonNull
    protected final List<Node> listChildren() {

        // Makes two remote requests on each call, with no caching. The list holds files first,
        // then folders.
        List<CloudItem> folders = getFolders();
        List<CloudItem> files = getFiles();

        List<Node> nodes = new ArrayList<>(folders.size() + files.size());

        for (CloudItem file : files) {
            nodes.add(new CloudNode(file, this, typesMapper));
        }

        for (CloudItem folder : folders) {
            nodes.add(new CloudNode(folder, this, typesMapper));
        }

        return nodes;
    }

    @Nullable
    @Override
    public List<Node> findChildren(@NonNull Name name) {
        return null;
    }

    @Nullable
    @Override
    public Node getParent() {
        return parent;
    }

    @Nullable
    @Override
    public List<Node> getChildren() {

        // getChildren never returns null. Non-folders throw, and folders get a fresh list.
        if (!isFolder()) {
            throw new UnsupportedOperationException("getChilder is undefined for non-folder enities");
        }

        return listChildren();
    }

}
