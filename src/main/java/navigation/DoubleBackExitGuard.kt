/*
 * Makes exiting take two back presses. A press more than three seconds after the last recorded one
 * only shows a hint toast and restarts the window, while a quicker press calls the exit callback.
 */
package navigation

import android.content.Context
import android.widget.Toast
import com.selnovio.fiberscopeapp.R
import java.util.Date

class DoubleBackExitGuard {
    interface ExitCallback {
        fun onExit()
    }

    private val exitIntervalMillis = 3000L
    // Starts one interval in the past so the first press only shows the hint.
    private var lastBackPress = Date(Date().time - exitIntervalMillis)

    fun onBackPressed(context: Context, callback: ExitCallback) {
        val now = Date()
        // A gap of exactly 3000 ms still exits, because the test is strictly greater than.
        if ((now.time - lastBackPress.time) > exitIntervalMillis) {
            lastBackPress = now
            Toast.makeText(context, R.string.press_back_again_to_close_application, Toast.LENGTH_LONG).show()
            return
        }
        callback.onExit()
    }
}
