/*
 * Presents local storage as an account service with no sign-in and no projects: isLoggedIn always
 * answers true, while login, logout and each project method throw UnsupportedOperationException.
 * Nodes come from a LocalNodeResolver built over the root document passed to setRootFolder.
 */
package filesystem.local;

import android.content.Context;
import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;

import model.Project;

import java.util.List;

public class LocalFilesystem implements vfs.AccountService {
    private final Context context;
    private final vfs.MimeTypeMap typesMapper;
    private vfs.NodeProvider nodeProvider;

    public LocalFilesystem(Context context, vfs.MimeTypeMap typesMapper) {
        this.context = context;
        this.typesMapper = typesMapper;
    }

    private void unsupportedAuthentication() {
        throw new UnsupportedOperationException("Local filesystem doesn't support authentication");
    }

    private void unsupportedProject()
    {
        throw new UnsupportedOperationException("Local filesystem doesn't support project");
    }

    @Override
    public vfs.LoginResult login(String url, Pair<String, String> credentials, boolean isSilent)
    {
        unsupportedAuthentication();
        // Never reached, since the helper always throws.
        return null;
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public void logout() {
        unsupportedAuthentication();
    }

    @Override
    public LiveData<vfs.AccountService.LoginState> getState() {
        // No login state is published; callers get null.
        return null;
    }

    @Override
    public Project getAccount()
    {
        unsupportedProject();
        return null;
    }

    @Override
    public List<Project> getAccounts()
    {
        unsupportedProject();
        return null;
    }

    @Override
    public void setAccount(Project project)
    {
        unsupportedProject();
    }

    @Override
    public String getName() {
        // Same name that LocalFileNode puts into its locators.
        return "com-optixsoft-filesystem-local";
    }

    @Override
    public vfs.NodeProvider getNodeProvider() {
        // Null until setRootFolder has supplied a root document.
        return this.nodeProvider;
    }

    @Override
    public void setRootFolder(DocumentFile documentFile) {
        // Each call replaces any earlier provider with one over the new root.
        nodeProvider = new LocalNodeResolver(this.context, documentFile, this.typesMapper);
    }
}
