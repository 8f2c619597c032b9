/*
 * Creates a KoinApplication and registers it globally before running the declaration, so a
 * repeated start throws before any modules load; it then creates eager instances.
 */
package app.koin.holder

import org.koin.core.KoinApplication

fun startKoin(appDeclaration: KoinApplication.() -> Unit): KoinApplication {
    return KoinApplication.init().let { koinApplication ->
        GlobalKoinHolder.startKoin(koinApplication)
        koinApplication.appDeclaration()
        koinApplication.createEagerInstances()
        koinApplication
    }
}
