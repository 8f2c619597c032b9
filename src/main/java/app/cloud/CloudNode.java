/*
 * Concrete cloud node for a file or folder below the root. The item's id serves as its path, and
 * rename, delete and download call CloudApiClient with that id, choosing the collection or file
 * call by isFolder. getLocator records this node and each ancestor as name-and-id components, leaf
 * first. CloudNodeResolver.buildNode depends on that order when it rebuilds nodes.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cloud2.CloudApiClient;
import model.CloudItem;
import locator.Locator;
import locator.PathComponent;
import vfs.FileSystemException;
import vfs.MimeType;
import vfs.MimeTypeMap;
import vfs.Name;
import vfs.Node;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloudNode extends AbstractCloudNode {

    public CloudNode(@NonNull CloudItem item, @Nullable Node parent, @NonNull MimeTypeMap typesMapper) {
        super(item, parent, typesMapper);
    }

    @NonNull
    @Override
    public Locator getLocator() {

        // Leaf-first order: for a file in a folder the list is [file, folder, root]. The root
        // component has an empty name and a null path.
        List<PathComponent> components = new ArrayList<>();
        components.add(new PathComponent(getName().name, getPath()));

        Node current = getParent();
        while (current != null) {

            components.add(new PathComponent(current.getName().name, current.getPath()));

            current = current.getParent();
        }

        return new Locator("cloudapi", components);
    }

    @Override
    public void rename(@NonNull Name newName) throws FileSystemException {

        String name = newName.name;

        try {
            if (isFolder()) {
                // Folders and files use separate rename calls, both keyed by id.
                CloudApiClient.getInstance().renameCollection(name, getPath());
            } else {
                CloudApiClient.getInstance().renameFile(name, getPath());
            }

        } catch (Exception e) {
            // Any failure, checked or unchecked, surfaces as FileSystemException.
            throw new FileSystemException("error during renaming of cloud node");
        }
    }

    @Override
    public void delete() throws FileSystemException {

        try {
            if (isFolder()) {
                CloudApiClient.getInstance().deleteCollection(getPath());
            } else {
                CloudApiClient.getInstance().deleteFile(getPath());
            }

        } catch (Exception e) {
            throw new FileSystemException("error during delete of cloud node");
        }
    }

    @NonNull
    @Override
    public Name getName() {
        if (item.getType() == CloudItem.ItemType.File) {
            // A content type that typesMapper doesn't know falls back to an undefined mime type,
            // so files always get a non-null type.
            MimeType mimeType = typesMapper.getMimeType(item.contentType);
            if (mimeType == null) {
                mimeType = MimeType.createUndefined();
            }

            return new Name(item.name, mimeType);
        }

        // Folders have no content type, so the name is parsed from the string alone.
        return Name.fromString(item.name);
    }

    @NonNull
    @Override
    public InputStream getContentStream() throws FileSystemException {

        if (!isFile()) {
            throw new UnsupportedOperationException("getContentsStream is undefined for non-file entities");
        }

        String id = getPath();
        byte[] data = null;
        try {
            // The whole file is downloaded into memory, and the stream wraps exactly the bytes
            // received.
            data = CloudApiClient.getInstance().downloadFileData(id);
        } catch (Exception e) {
            throw new FileSystemException("error during retreiving contents", e);
        }

        return new ByteArrayInputStream(data);
    }

    @NonNull
    @Override
    public String getPath() {
        // The id doubles as the path, so paths are opaque ids, not slash-separated names.
        return item.id;
    }

    @Nullable
    @Override
    public Date getModificationDate() {
        return item.modificationDate;
    }
}
