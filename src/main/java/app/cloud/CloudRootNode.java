/*
 * Top of the cloud tree, with no parent, an empty name and a null path. The AbstractCloudNode
 * folder operations on it therefore list and create at whatever top level CloudApiClient uses for
 * a null or root id. Rename, delete and content reads are unsupported. Each
 * CloudNodeResolver.getRoot call builds a new instance.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import model.CloudItem;
import locator.Locator;
import locator.PathComponent;
import vfs.MimeType;
import vfs.MimeTypeMap;
import vfs.Name;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloudRootNode extends AbstractCloudNode {
    /**
     * Create a root node
     */
    public CloudRootNode(@NonNull MimeTypeMap typesMapper) {
        // Uses the item from CloudItem.createRoot, whose id is used as the parent id when creating
        // items here.
        super(CloudItem.createRoot(), null, typesMapper);
    }

    @NonNull
    @Override
    public Locator getLocator() {

        List<PathComponent> components = new ArrayList<>();
        // Gives a single component with an empty name and a null path. CloudNodeResolver maps any
        // one-component locator back to a root.
        components.add(new PathComponent(getName().name, getPath()));

        return new Locator("cloudapi", components);
    }

    @Override
    public void rename(@NonNull Name newName) {
        throw new UnsupportedOperationException("RootTag doesn't supports rename");
    }

    @Override
    public void delete() {
        throw new UnsupportedOperationException("RootTag doesn't supports delete");
    }

    @NonNull
    @Override
    public Name getName() {
        return new Name("", MimeType.createUndefined());
    }

    @NonNull
    @Override
    public InputStream getContentStream() {
        throw new UnsupportedOperationException("RootTag doesn't supports getContentStream");
    }

    @Nullable
    @Override
    public String getPath() {
        // Null makes listings pass null as the folder key, which the client treats as the top
        // level.
        return null;
    }

    @Nullable
    @Override
    public Date getModificationDate() {
        return null;
    }
}
