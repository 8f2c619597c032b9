/*
 * Starts the main screen under Robolectric with native graphics and checks which navigation drawer
 * items it shows and which one is checked. It then reads the names of the rows the list shows and
 * writes a PNG of the whole window. stopApp runs after each test.
 */
package com.selnovio.fiberscopeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.selnovio.fiberscopeapp.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import testutil.stopApp
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    @After
    fun stop() {
        stopApp()
    }

    @Test
    fun startsWithTheDrawerAndTheDataSources() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling the main looper runs the work already posted to it, so the menu and the list are
        // filled before the test reads them.
        shadowOf(Looper.getMainLooper()).idle()

        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        assertEquals(
            listOf(R.id.aldarex, R.id.data_sources, R.id.about, R.id.diagnostic),
            (0 until menu.size()).map { menu.getItem(it).itemId })
        assertEquals(R.id.data_sources, activity.findViewById<NavigationView>(R.id.navigationView).checkedItem?.itemId)

        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // measure(0, 0) passes unspecified specs, and the layout at 1080 by 1920 makes the
        // RecyclerView bind its rows, so childCount then counts the rows on screen.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val rows = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.nodeName).text.toString() }
        assertEquals(listOf("Local files", "Cloud files"), rows)

        val root = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from throwing when the window has a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The folder is made first because outputStream does not create missing parent folders.
        // PNG is lossless, so the quality of 100 has no effect.
        File("target/screenshots").mkdirs()
        File("target/screenshots/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
