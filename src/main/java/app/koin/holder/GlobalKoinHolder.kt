/*
 * Holds one process-wide KoinApplication, which can be registered only once; reading it before
 * registration fails.
 */
package app.koin.holder

import org.koin.core.KoinApplication
import org.koin.core.error.KoinAppAlreadyStartedException

object GlobalKoinHolder {
    private var koinApplication: KoinApplication? = null

    @JvmStatic
    fun getKoinApplication(): KoinApplication {
        // checkNotNull throws IllegalStateException with this message when nothing has been
        // registered yet.
        return checkNotNull(koinApplication) {
            "KoinApplication has not been started"
        }
    }

    @JvmStatic
    internal fun startKoin(koinApplication: KoinApplication) {
        // A second registration throws instead of replacing the first one.
        if (this.koinApplication != null) {
            throw KoinAppAlreadyStartedException("A Koin Application has already been started")
        }
        this.koinApplication = koinApplication
    }
}
