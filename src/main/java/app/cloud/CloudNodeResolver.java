/*
 * Rebuilds nodes from locators produced by CloudNode and CloudRootNode. buildNode recurses over
 * the leaf-first component list. Each component except the last is looked up by id, and the last
 * one always becomes a fresh CloudRootNode.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cloud2.CloudApiClient;
import lombok.SneakyThrows;
import model.CloudItem;
import locator.Locator;
import locator.PathComponent;
import util.Preconditions;
import vfs.FileSystemException;
import vfs.MimeTypeMap;
import vfs.Node;
import vfs.NodeProvider;

import java.util.List;

/**
 * Provides access to Cloud storage
 */
public class CloudNodeResolver implements NodeProvider {

    private MimeTypeMap typesMapper;

    public CloudNodeResolver(@NonNull MimeTypeMap typesMapper) {
        this.typesMapper = typesMapper;
    }

    @Nullable
    private CloudItem findItem(@NonNull String pathId) {
        try {
            CloudItem cloudItem = CloudApiClient.getInstance().getItem(pathId, CloudItem.ItemType.File);
            if (cloudItem != null) {
                return cloudItem;

            }
            return CloudApiClient.getInstance().getItem(pathId, CloudItem.ItemType.Collection);

        } catch (Exception e) {
            return null;
        }
    }

    @NonNull
    @SneakyThrows
    private Node buildNode(@NonNull List<PathComponent> pathComponents) {

        // Empty lists are rejected here, so the recursion always has at least the root component.
        Preconditions.checkNotEmpty(pathComponents, "components");

        if (pathComponents.size() > 1) {

            PathComponent current = pathComponents.get(0);
            String id = current.path;

            CloudItem newItem = findItem(id);

            if (newItem == null) {
                throw new FileSystemException("Node not found!");
            }

            // Example: [file, folder, root] gives CloudNode(file, CloudNode(folder, root)).
            // Lookups run leaf first, and a missing ancestor aborts the whole build.
            return new CloudNode(newItem, buildNode(pathComponents.subList(1, pathComponents.size())), typesMapper);
        }

        // The root component's path is not consulted, so any single-component locator resolves to
        // the root.
        return getRoot();
    }

    @Nullable
    @Override
    public Node findNode(@NonNull Locator locator) {
        Preconditions.checkNotNull(locator, "locator");

        List<PathComponent> components = locator.getComponents();

        return buildNode(components);
    }

    @Nullable
    @Override
    public Node getRoot() {
        return new CloudRootNode(typesMapper);
    }
}
