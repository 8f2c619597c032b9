/*
 * Turns locators back into chains of LocalFileNode and supplies the root node of the folder it was
 * built with. Components are read node first and root last, the order LocalFileNode.getLocator
 * writes them.
 */
package filesystem.local;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import locator.Locator;
import locator.PathComponent;

import java.util.List;

public class LocalNodeResolver implements vfs.NodeProvider {
    private final Context context;
    private final DocumentFile documentFile;
    private final vfs.MimeTypeMap typesMapper;

    public LocalNodeResolver(Context context, DocumentFile documentFile, vfs.MimeTypeMap typesMapper) {

        util.Preconditions.checkNotNull(context, "context");
        this.context = context;

        util.Preconditions.checkNotNull(documentFile, "documentFile");
        this.documentFile = documentFile;

        util.Preconditions.checkNotNull(typesMapper, "typesMapper");
        this.typesMapper = typesMapper;
    }

    /**
     * The first component becomes the node and the rest build its parent. For three components
     * [file, folder, root], the file node gets a parent built from [folder, root], whose parent is
     * built from [root] and has no parent.
     */
    private LocalFileNode buildFileNode(List<PathComponent> pathComponents)
    {
        util.Preconditions.checkNotEmpty(pathComponents, "components");
        // Each path is the document URI string that LocalFileNode.getPath produced.
        DocumentFile file = DocumentFile.fromTreeUri(context, Uri.parse(pathComponents.get(0).path));
        if(pathComponents.size() > 1) {
            return new LocalFileNode(context, file, buildFileNode(pathComponents.subList(1, pathComponents.size())), typesMapper);
        }
        return new LocalFileNode(context, file, null, typesMapper);
    }

    @Override
    public vfs.Node findNode(Locator locator)
    {
        util.Preconditions.checkNotNull(locator, "locator");
        // Only the components are used; the locator's filesystem name is not checked here.
        return buildFileNode(locator.getComponents());
    }

    @Override
    public LocalFileNode getRoot()
    {
        // Builds a new node on each call, read fresh from the root document.
        return new LocalFileNode(context, documentFile, null, typesMapper);
    }
}
