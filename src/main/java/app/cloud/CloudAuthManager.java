/*
 * Logs in to the cloud API and publishes the outcome as LiveData. login starts a background thread
 * and returns at once. That thread posts LoginInProgress, then LoginIn or LogOut, so callers learn
 * the result by observing getState. Account selection and listing go straight to the
 * CloudApiClient singleton, and getNodeProvider hands out one CloudNodeResolver built in the
 * constructor.
 */
package app.cloud;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.cloud2.CloudApiClient;
import model.Project;
import util.Preconditions;
import vfs.AccountService;
import vfs.DefaultLoginResult;
import vfs.MimeTypeMap;
import vfs.NodeProvider;
import vfs.LoginResult;

import java.util.List;

public class CloudAuthManager implements AccountService {

    private final NodeProvider nodeProvider;
    /**
     * Starts as LogOut, so isLoggedIn is false until a login succeeds.
     */
    private MutableLiveData<LoginState> loginState = new MutableLiveData<>(LoginState.LogOut);

    private String login;

    public CloudAuthManager(@NonNull MimeTypeMap typesMapper) {
        Preconditions.checkNotNull(typesMapper, "typesMapper");

        this.nodeProvider = new CloudNodeResolver(typesMapper);
    }


    /*Thread and Async*/

    private void doLogin(final String domain, final Pair<String, String> credentials, final boolean isSilent) {
        // Runs on the worker thread started by loginAsync. It uses postValue because setValue may
        // only be called on the main thread.
        LoginState nextState;
        try {
            loginState.postValue(LoginState.LoginInProgress);
            CloudApiClient.getInstance().connect(domain, credentials.first, credentials.second);

            setLogin(credentials.first);
            nextState = LoginState.LoginIn;

        } catch (Exception ex) {
            // A failed connect drops any stored credentials, so a half-finished login leaves no
            // session behind.
            CloudApiClient.getInstance().clearCredentials();

            nextState = LoginState.LogOut;
            // A silent login clears the token. Otherwise the exception message is used, or
            // "Unknown error!" when the message is null or empty.
            if (!isSilent) {
                String token = !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : "Unknown error!";
                // The token is set on the LogOut constant itself, which is shared, and logout
                // resets it to null. For example, a failure with a null message sets "Unknown
                // error!".
                nextState.setToken(token);
            } else nextState.setToken(null);
        }
        loginState.postValue(nextState);
    }

    private void loginAsync(final String domain, final Pair<String, String> credentials, final boolean isSilent) {
        // Each call starts a new thread. Concurrent logins are not serialized here.
        new Thread(() -> doLogin(domain, credentials, isSilent)).start();
    }

    @Override
    public boolean isLoggedIn() {
        // postValue delivers on the main thread later, so this can still read LoginInProgress or
        // the old state just after the worker posts.
        return loginState.getValue() == LoginState.LoginIn;
    }

    @Override
    public void setRootFolder(@NonNull DocumentFile rootFolder) {

    }

    private void setLogin(String login) {
        this.login = login;
    }

    @Override
    public Project getAccount() {
        return CloudApiClient.getInstance().getCurrentProject();
    }

    @Override
    public List<Project> getAccounts() {
        return CloudApiClient.getInstance().getProjects();
    }

    @Override
    public String getName() {
        return "cloudapi";
    }

    @Nullable
    @Override
    public NodeProvider getNodeProvider() {
        return nodeProvider;
    }

    @Override
    public void setAccount(Project account) {
        CloudApiClient.getInstance().setCurrentProject(account);
    }

    @NonNull
    @Override
    public LoginResult login(String domain, Pair<String, String> credentials, final boolean isSilent) {
        loginAsync(domain, credentials, isSilent);

        // Returned before the login finishes. It carries no outcome, which arrives through
        // getState instead.
        return new DefaultLoginResult();
    }

    @Override
    public void logout() {
        CloudApiClient.getInstance().clearCredentials();
        // The token is cleared before LogOut is posted, so observers never see a stale error
        // message.
        LoginState.LogOut.setToken(null);
        loginState.postValue(LoginState.LogOut);
    }

    @Override
    public LiveData<LoginState> getState() {
        return loginState;
    }
}
