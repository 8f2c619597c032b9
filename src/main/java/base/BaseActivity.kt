package base

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's activities.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * True on screens at least 600dp wide in their smaller dimension.
     */
    fun isTablet(): Boolean = resources.configuration.smallestScreenWidthDp >= 600
}
