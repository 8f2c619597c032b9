/*
 * Feeds one synthetic 640x480 scene to FiberAnalyser twice, once as packed RGB and once as RGBX,
 * and checks that both paths give pixel-identical source and analysis bitmaps under the DI-3000
 * profile.
 */
package measure

import com.selnovio.fiberanalyser.DeviceProfile
import com.selnovio.fiberanalyser.FiberAnalyser
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import testutil.stopApp
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameColoursTest {

    @After
    fun stop() {
        stopApp()
    }

    @Test
    fun rgbAndRgbxFramesGiveTheSameImages() {
        // The Wi-Fi scope's RGB frames and the USB/router RGBX frames of one coloured scene.
        val profile = DeviceProfile.findByIdentifier("DI-3000")
        // Channel 0 of every pixel is 220; channels 1 and 2 are 40 + 60*(i%3), i.e. 100 and 160.
        val rgb = ByteArray(640 * 480 * 3) { i -> (if (i % 3 == 0) 220 else 40 + i % 3 * 60).toByte() }
        // Byte 3 of each 4-byte pixel is -1 (0xFF); the other bytes copy the same pixel's RGB,
        // e.g. i=5 is pixel 1, channel 1, which is rgb[4].
        val rgbx = ByteArray(640 * 480 * 4) { i -> if (i % 4 == 3) -1 else rgb[i / 4 * 3 + i % 4] }

        val fromRgb = FiberAnalyser.analyseRGB(rgb, profile)
        val fromRgbx = FiberAnalyser.analyseARGB(rgbx, profile)

        // Bitmap.sameAs compares size, config and pixels, so any channel-order difference between
        // the two decoders fails here.
        assertTrue(fromRgb.sourceBitmap.sameAs(fromRgbx.sourceBitmap))
        assertTrue(fromRgb.analysisBitmap.sameAs(fromRgbx.analysisBitmap))
    }
}
