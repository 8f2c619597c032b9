/*
 * Wires the app's Koin modules: view-model factories, one shared AppSettings, and one
 * ServiceRegistry built from the Context and those settings. The registry holds the local
 * filesystem and the cloud auth manager, each with its own MIME map. The cloud manager logs in
 * with the stored server credentials when both are present.
 */
package app.di

import android.content.Context
import android.text.TextUtils
import app.cloud.CloudAuthManager
import app.aldarex.AldarexMeasureViewModel
import app.aldarex.filesystem.FileSystemViewModel
import app.files.ReportFileTypes
import app.filesystem.ChooseFolderViewModel
import app.filesystem.DocumentFileSystemViewModel
import app.history.HistoryViewModel
import app.prefs.AppSettings
import app.prefs.PreferencesSettings
import aldarex.document.AldarexDocumentViewModel
import filesystem.local.LocalFilesystem
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module
import ui.report.ReportDocumentViewModel
import vfs.AccountService
import vfs.MimeTypeMap
import vfs.ServiceRegistry

/**
 * Built lazily, so the three modules are assembled only on first access.
 */
val allModules by lazy {
    listOf(
        viewModelsModule,
        settingsModule,
        serviceRegistryModule
    )
}

val viewModelsModule: Module = module {

    // Each get() is resolved by the parameter type of the constructor.
    viewModel { FileSystemViewModel(get(), get(), get()) }
    viewModel { AldarexDocumentViewModel(get(), get(), get()) }
    viewModel { HistoryViewModel(get(), get(), get()) }
    viewModel { AldarexMeasureViewModel(get(), get(), get()) }
    viewModel { ReportDocumentViewModel(get(), get(), get()) }
    // Bound to app.filesystem.FileSystemViewModel, so requests for that type get
    // DocumentFileSystemViewModel, apart from the app.aldarex one above.
    viewModel<app.filesystem.FileSystemViewModel> { DocumentFileSystemViewModel(get(), get(), get()) }
    viewModel { ChooseFolderViewModel(get(), get(), get()) }
}

val settingsModule: Module = module {
    // A single PreferencesSettings serves every AppSettings request, including the registry's.
    single<AppSettings> { PreferencesSettings(get()) }
}

val serviceRegistryModule: Module = module {
    // Built once, so any login runs only when the registry is first resolved.
    single {
        createServiceRegistry(get(), get())
    }
}

fun createServiceRegistry(context: Context, settings: AppSettings): ServiceRegistry {
    return buildRegistry(context, settings)
}

private fun createCloudAuthManager(): AccountService {
    return CloudAuthManager(createMimeTypeMap())
}

private fun createLocalFilesystem(context: Context): AccountService {
    return LocalFilesystem(
        context,
        createMimeTypeMap()
    )
}

private fun buildRegistry(context: Context, settings: AppSettings): ServiceRegistry {
    val serviceRegistry = ServiceRegistry()
    val localFilesystem = createLocalFilesystem(context)

    val cloudAuthManager = createCloudAuthManager()

    val url: String = settings.serverSettings.server
    val credentials = settings.serverSettings.credentials

    val username = credentials.first
    val password = credentials.second
    // Log in only when both user name and password are stored
    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
        // Login runs before the service is registered, so the registry never holds a cloud manager
        // that skipped this step.
        cloudAuthManager.login(
            url,
            credentials,
            true
        )
    serviceRegistry.registerService(localFilesystem.getName(), localFilesystem)
    serviceRegistry.registerService(cloudAuthManager.getName(), cloudAuthManager)

    return serviceRegistry
}

/**
 * Each call builds a fresh map: "jpg" maps to the scope type and "pdf" to the report type.
 */
private fun createMimeTypeMap(): MimeTypeMap {
    val mimeTypeMap = MimeTypeMap()
    mimeTypeMap.addMapping("jpg", ReportFileTypes.scopeFileType)
    mimeTypeMap.addMapping("pdf", ReportFileTypes.reportFileType)
    return mimeTypeMap
}
