package testutil

import org.koin.core.context.stopKoin
import timber.log.Timber

/**
 * Ends the App a test started: Koin is global, and each App's log tree asks that App's Koin, so
 * both would reach the next test's App.
 */
fun stopApp() {
    Timber.uprootAll()
    stopKoin()
}
