/*
 * Connects the settings screen to two services looked up by key in ServiceRegistry. The "cloudapi"
 * service supplies the login state, the projects, login and logout. The local filesystem service
 * receives the chosen root folder. Server, credentials and local path are read from, and written
 * to, AppSettings. Every call looks the service up again, with the single exception of loginState.
 */
package app.aldarex.filesystem

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.LiveData
import app.prefs.AppSettings
import base.BaseViewModel
import model.Project
import vfs.AccountService
import vfs.ServiceRegistry

class FileSystemViewModel(
    private val context: Context,
    private val settings: AppSettings,
    private val servicesContainer: ServiceRegistry
) : BaseViewModel() {

  val loginState: LiveData<AccountService.LoginState>

  init {
    // Taken once at construction, so the fragment observes the cloud service's own state LiveData.
    loginState = servicesContainer.getService("cloudapi").state
  }

  // Last path segment of the local folder, after the first ':' if there is one
  fun getDisplayName(): String {
    // getLastPathSegment decodes the segment. For example, a tree Uri whose last segment decodes
    // to "primary:Documents" yields "Documents". An empty or unparsable path yields "".
    val filename: String = Uri.parse(settings.serverSettings.localPath).getLastPathSegment()?:""
    return filename.indexOf(":").let { if (it == -1) filename else filename.substring(it + 1) }
  }

  fun getProject(): Project = servicesContainer.getService("cloudapi").account
  /**
   * getProject returns the service's current account, and the list returns all its accounts. The
   * fragment matches the two by id.
   */
  fun getProjectList(): List<Project> = servicesContainer.getService("cloudapi").accounts

  fun login() {
    // Uses whatever server and credentials are stored at call time, so dialog edits apply to the
    // next login.
    servicesContainer.getService("cloudapi").login(settings.serverSettings.server, settings.serverSettings.credentials, false)
  }

  fun logout() {
    servicesContainer.getService("cloudapi").logout()
  }

  /**
   * Changing the root clears measPath, and only then is the local filesystem service pointed at
   * the new folder.
   */
  fun selectFile(file: DocumentFile) {
    // The Uri string is what getDisplayName later parses back for the folder label.
    val path = file.uri.toString()
    settings.serverSettings.localPath = path
    settings.measurementSettings.measPath = ""
    servicesContainer.getService("com-optixsoft-filesystem-local").setRootFolder(file)
  } 
  
  fun selectProject(project: Project)
  {
    // Sets the cloud service's active account to the project picked in the spinner.
    servicesContainer.getService("cloudapi").setAccount(project)
  }
}
