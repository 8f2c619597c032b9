package app.files

import android.util.Log
import app.prefs.AppSettings
import org.koin.core.component.KoinComponent
import timber.log.Timber

class AndroidLogTree : Timber.Tree(), KoinComponent {
    private val maxLogLength = 4000
    /**
     * The Koin instance is taken at construction; AppSettings is resolved from its root scope only
     * on the first log call.
     */
    private val depsLazy = getKoin().let { koin ->
        lazy { koin.get<AppSettings>(AppSettings::class, null, null) }
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // don't log VERBOSE priority
        if (priority == Log.VERBOSE) return

        // skip log if logging is not enabled
        if (!settings.logSettings.isLogEnable) return

        // if the string is short enough
        if (message.length < maxLogLength) {
            if (priority == Log.ASSERT) {
                Log.wtf(tag, message)
            } else {
                Log.println(priority, tag, message)
            }
            return
        }

        // Longer messages are split at each newline, and any line of 4000 or more characters into
        // chunks of at most 4000. For example, a 9000-character line logs 4000, 4000 and 1000.
        var i = 0
        val length = message.length
        while (i < length) {
            // find the next newline
            var newline = message.indexOf('\n', i)
            // if there is no newline, use end of string
            newline = if (newline != -1) newline else length
            // do-while so an empty line between two newlines still logs one empty part.
            do {
                // define end index for substring (not inclusive)
                val end = Math.min(newline, i + maxLogLength)
                val part = message.substring(i, end)
                if (priority == Log.ASSERT) {
                    Log.wtf(tag, part)
                } else {
                    Log.println(priority, tag, part)
                }
                // start where we ended before
                i = end
            } while (i < newline)
            // skip the newline character
            i++
        }
    }

    val settings: AppSettings get() = depsLazy.value
}
