/*
 * Shows and edits where the app stores data: a cloud server with its login and project, and a
 * local root folder. onViewCreated fills the views from AppSettings and the view model, then wires
 * the toolbar, the overflow menu, the login button and the folder button. It also starts observing
 * the login state. The server, login and root-folder dialogs are shown with this fragment as
 * target and a request code. onActivityResult then rereads the settings they changed, or opens the
 * system folder picker. A picked folder goes through onFolderPicked to the view model, which
 * persists it.
 */
package app.aldarex.filesystem

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import app.filesystem.ChooseRootFolderDialogFragment
import app.files.ViewIds
import app.prefs.AppSettings
import base.BaseViewModelFragment
import com.selnovio.fiberscopeapp.R
import navigation.Navigator
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import vfs.AccountService.LoginState

class FileSystemSettingsFragment : BaseViewModelFragment<FileSystemViewModel>() {

  /**
   * Injected by Koin. The dialogs write to the same serverSettings, so rereading them after a
   * dialog result shows the new values.
   */
  val settings: AppSettings by inject()

  private val viewModelLazy : Lazy<FileSystemViewModel> = viewModel()
  /**
   * The getter delegates to the lazy, so the view model is only created on first use, which is in
   * onViewCreated.
   */
  override val viewModel: FileSystemViewModel get() = viewModelLazy.value

  /**
   * Registered as a field initializer so the launcher exists before the fragment starts, as the
   * Activity Result API requires. OpenDocumentTree passes its argument to the picker as the
   * initial location. It hands the chosen tree Uri, or null on cancel, to onFolderPicked.
   */
  private val folderPicker = registerForActivityResult(
      androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree(),
      ::onFolderPicked
  )

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.file_system_setting_fragment, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    setupToolbar()
    // The credentials pair holds the login in first and the password in second, the same order
    // LoginDialogFragment writes.
    requireView().findViewById<TextView>(ViewIds.filepath).text = viewModel.getDisplayName()
    requireView().findViewById<TextView>(ViewIds.server).text = settings.serverSettings.server
    val credentials = settings.serverSettings.credentials
    requireView().findViewById<TextView>(app.files.ViewIds.username).text = credentials.first
    requireView().findViewById<TextView>(app.files.ViewIds.password).text = credentials.second

    requireView().findViewById<ImageButton>(app.files.ViewIds.settings).setOnClickListener { it -> showOverflowMenu(view, it) }

    // Bound to viewLifecycleOwner so the observer is dropped with the view. LiveData also delivers
    // its current value on subscribe, so the buttons match the state at once.
    viewModel.loginState.observe(viewLifecycleOwner, Observer {
      onLoginStateChanged(view, it)
    })

    // The same button connects or disconnects depending on the current login state.
    view.findViewById<Button>(ViewIds.login_button).setOnClickListener(::onLoginButtonClicked)
    view.findViewById<ImageButton>(ViewIds.project).setOnClickListener(::onFolderButtonClicked)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // The request code says which dialog answered, so only the views that dialog can change are
    // refreshed.
    when(requestCode) {
      REQUEST_SERVER -> {
        // ServerDialogFragment reports RESULT_OK after Save and RESULT_FIRST_USER after Default.
        // Both mean the stored server changed.
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER) {
          requireView().findViewById<TextView>(ViewIds.server).text = settings.serverSettings.server;
        }
      }
      REQUEST_LOGIN -> {
        if (resultCode == Activity.RESULT_OK) {
          val credentials = settings.serverSettings.credentials
          requireView().findViewById<TextView>(app.files.ViewIds.username).text = credentials.first
          requireView().findViewById<TextView>(app.files.ViewIds.password).text = credentials.second
        }
      }
      REQUEST_PICK_FOLDER -> {
        if (resultCode == Activity.RESULT_OK) {
          // A RESULT_OK from the root folder dialog goes on to the system folder picker.
          onPickFolder()
        }
      }
    }
  }

  private fun showOverflowMenu(rootView: View, anchor: View) {
    val popup = PopupMenu(rootView.context, anchor);
    popup.menuInflater.inflate(R.menu.file_system_setting_cloud, popup.menu)
    popup.show()
    // The listener is attached after show, but before the user can tap an item.
    popup.setOnMenuItemClickListener { onOverflowItemSelected(it) }
  }

  private fun onOverflowItemSelected(menuItem: MenuItem) : Boolean
  {
    when (menuItem.itemId) {
      R.id.change_server -> openServerDialog()
      R.id.change_login -> openLoginDialog()
      R.id.register -> openRegistration()
    }
    // Returns false whichever item was chosen.
    return false
  }

/**
 * LoginInProgress swaps the button for the progress bar. LoginIn relabels the button to disconnect
 * and fills the project spinner, then returns early so the spinner stays visible. LogOut relabels
 * the button to connect. Both non-LoginIn branches fall through to hide the spinner. A null or any
 * other state leaves the views unchanged.
 */
private fun onLoginStateChanged(view: View, state: LoginState?) {
  when(state) {
    LoginState.LoginInProgress -> {
      requireView().findViewById<ProgressBar>(ViewIds.login_progress).visibility = View.VISIBLE
      requireView().findViewById<Button>(ViewIds.login_button).visibility = View.GONE
    }
    LoginState.LoginIn -> {
      requireView().findViewById<ProgressBar>(ViewIds.login_progress).visibility = View.GONE
      requireView().findViewById<Button>(ViewIds.login_button).visibility = View.VISIBLE
      requireView().findViewById<Button>(ViewIds.login_button).text = view.context.getText(R.string.disconnect)
      populateProjectSpinner(view.context)
      requireView().findViewById<AppCompatSpinner>(ViewIds.project_spinner).visibility = View.VISIBLE
      return
    }
    LoginState.LogOut -> {
      // When takeToken returns a non-null value, it is shown as a short toast before the views are
      // reset.
      state.takeToken()?.let {
        Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
      }
      requireView().findViewById<ProgressBar>(ViewIds.login_progress).visibility = View.GONE
      requireView().findViewById<Button>(ViewIds.login_button).visibility = View.VISIBLE
      requireView().findViewById<Button>(ViewIds.login_button).text = view.context.getText(R.string.connect)
    }
    else -> return
  }
  // Reached only after the LoginInProgress and LogOut branches.
  requireView().findViewById<AppCompatSpinner>(ViewIds.project_spinner).visibility = View.GONE
}

  private fun onLoginButtonClicked(view: View) {
    // Only LoginIn leads to logout. Any other value, including null before the first state
    // arrives, starts a login.
    when(viewModel.loginState.value) {
      LoginState.LoginIn -> viewModel.logout()
      else -> viewModel.login()
    }
  }

  private fun onFolderButtonClicked(view: View) {
    openRootFolderDialog()
  }

  /**
   * Lists the projects with the default one labelled by a localized string instead of its name.
   * The listener indexes the same projects list the names came from, so spinner position pos maps
   * to projects[pos].
   */
  private fun populateProjectSpinner(context: Context) {
    val projects = viewModel.getProjectList()
    val projectNames = projects.map { if (it.isDefault) context.getString(R.string.default1) else it.name }
    val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, projectNames)
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    val spinner : AppCompatSpinner = requireView().findViewById(ViewIds.project_spinner)
    spinner.adapter = adapter
    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, pos: Int, id: Long) {
        viewModel.selectProject(projects[pos])
      }
      override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }
    // Preselect the project that is currently active in the cloud service
    var index = viewModel.getProjectList().indexOfFirst { it.id == viewModel.getProject().id }
    // Passing false selects the item without animating the spinner.
    spinner.setSelection(index, false)
  }

  private fun setupToolbar() {
    requireView().findViewById<Toolbar>(ViewIds.toolbar).apply {
      setTitle(R.string.main_menu_data_sources)
      setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
      setNavigationOnClickListener(::onNavigateUp)
    }
  }

  private fun onNavigateUp(v : View) {
    // Back navigation finishes the hosting activity instead of popping a back stack.
    activity!!.finish()
  }

  private fun openRootFolderDialog() {
    ChooseRootFolderDialogFragment().apply {
      // The target and request code let the dialog report back through onActivityResult.
      setTargetFragment(this@FileSystemSettingsFragment, REQUEST_PICK_FOLDER)
    }.show(parentFragmentManager, ChooseRootFolderDialogFragment.getTag())
  }

  private fun openLoginDialog() {
    LoginDialogFragment().apply {
      setTargetFragment(this@FileSystemSettingsFragment, REQUEST_LOGIN)
    }.show(parentFragmentManager, LoginDialogFragment.TAG)
  }

  private fun openRegistration() {
    val activity = this.activity!!
    val uri = Uri.parse("https://cloud.example/Newuserregistration.aspx?utm_source=mobile_app&utm_medium=FMA&utm_campaign=Register_from_FMA")
    // Opens the fixed registration page through Navigator in the host activity.
    Navigator.openUri(activity, uri)
  }

  private fun openServerDialog() {
    ServerDialogFragment().apply {
      setTargetFragment(this@FileSystemSettingsFragment, REQUEST_SERVER)
    }.show(parentFragmentManager, ServerDialogFragment.TAG)
  }

  /**
   * Returns quietly on a cancelled pick or a Uri DocumentFile cannot wrap. Otherwise it settles on
   * the data subfolder inside the picked tree, reusing an existing one before creating it. The
   * persistable permission is taken on the picked tree Uri, so the subfolder below it stays
   * readable and writable after a restart. Only then is the folder handed to the view model and
   * the path label refreshed.
   */
  private fun onFolderPicked(uri: Uri?) {
    uri ?: return
    var dir = DocumentFile.fromTreeUri(requireContext(), uri) ?: return
    // Data is kept in a "Fiberizer" subfolder of the picked directory
    if (dir.name != "Fiberizer") {
        dir = dir.findFile("Fiberizer") ?: dir.createDirectory("Fiberizer")!!
    }
    val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    val contentResolver = context?.applicationContext?.contentResolver
    contentResolver?.takePersistableUriPermission(uri, flags)
    viewModel.selectFile(dir)
    requireView().findViewById<TextView>(ViewIds.filepath).text = viewModel.getDisplayName()
  }

  private fun onPickFolder() {
    // Initial location shown by the folder picker
    val uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments/document/primary%3ADocuments")
    folderPicker.launch(uri)
  }

  /**
   * The three request codes must stay distinct, because onActivityResult routes on them alone.
   */
  companion object {
    private const val REQUEST_SERVER = 406
    private const val REQUEST_LOGIN = 407
    private const val REQUEST_PICK_FOLDER = 408

    fun newInstance(): Fragment = FileSystemSettingsFragment()
  }
}
