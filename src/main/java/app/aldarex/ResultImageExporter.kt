/*
 * Turns a FiberResult into JPEG bytes. A bitmap twice the source width holds the analysis image on
 * the left and the source image on the right, and zone A to D pass/fail labels are painted in the
 * lower left corner for PASS or FAIL conclusions. The compressed image then gets EXIF data from
 * FiberAnalyser.setExifForScopeJpeg. exportJpeg is the only public entry, and the private methods
 * are steps it calls in that order.
 */
package app.aldarex

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.fiberanalyser.FiberResult
import com.selnovio.fiberscopeapp.R
import java.io.ByteArrayOutputStream
import java.io.IOException

object ResultImageExporter {

    private fun getZoneColor(isPassZone: Boolean, context: Context): Int {
        return ContextCompat.getColor(
            context, if (isPassZone)
                android.R.color.holo_green_dark
            else
                android.R.color.holo_red_dark
        )
    }

    private fun drawZoneLabels(canvas: Canvas, result: FiberResult, context: Context) {
        // Rows are fontHeight apart, and fontHeight / 2 is integer division giving 7, so the
        // baselines of A, B, C and D sit 52, 37, 22 and 7 pixels above the bottom edge, all at x =
        // 6.
        val fontHeight = 15

        val aZoneText = context.getString(
            R.string.zone_a
        ) + ": " + zoneStatusText(result.isPassAZone, context)
        canvas.drawText(aZoneText, 6f, canvas.height - (3f * fontHeight + fontHeight / 2), Paint().apply {
            setColor(getZoneColor(result.isPassAZone, context))
        })

        val bZoneText = context.getString(
            R.string.zone_b
        ) + ": " + zoneStatusText(result.isPassBZone, context)
        canvas.drawText(bZoneText, 6f, canvas.height - (2f * fontHeight + fontHeight/2), Paint().apply {
            setColor(getZoneColor(result.isPassBZone, context))
        })

        val cZoneText = context.getString(
            R.string.zone_c
        ) + ": " + zoneStatusText(result.isPassCZone, context)
        canvas.drawText(cZoneText, 6f, canvas.height - (1f * fontHeight + fontHeight /2), Paint().apply {
            setColor(getZoneColor(result.isPassCZone, context))
        })

        val dZoneText = context.getString(
            R.string.zone_d
        ) + ": " + zoneStatusText(result.isPassDZone, context)
        canvas.drawText(dZoneText, 6f, canvas.height - (fontHeight/2).toFloat(), Paint().apply {
            setColor(getZoneColor(result.isPassDZone, context))
        })
    }

    // Analysis image on the left, source image on the right
    private fun renderMergedBitmap(fiberResult: FiberResult, context: Context): Bitmap {
        // A 640×480 source gives a 1280×480 canvas; the analysis image is drawn unscaled at the
        // origin, and the source image itself stands in when analysisBitmap is null.
        val composited = Bitmap.createBitmap(
            fiberResult.sourceBitmap.width * 2,
            fiberResult.sourceBitmap.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(composited)
        canvas.drawBitmap(
            fiberResult.analysisBitmap ?: fiberResult.sourceBitmap,
            0f, 0f, null
        )
        canvas.drawBitmap(
            fiberResult.sourceBitmap,
            fiberResult.sourceBitmap.width.toFloat(), 0f, null
        )

        // Any conclusion other than PASS or FAIL leaves the image without zone labels.
        if (fiberResult.getConclusion() == FiberResult.Conclusion.FAIL
            || fiberResult.getConclusion() == FiberResult.Conclusion.PASS
        ) {
            drawZoneLabels(canvas, fiberResult, context)
        }

        return composited
    }

    private fun embedExif(jpegBytes: ByteArray, fiberResult: FiberResult): ByteArray {
        return FiberAnalyser.setExifForScopeJpeg(jpegBytes, fiberResult)
    }

    fun exportJpeg(fiberResult: FiberResult, context: Context): ByteArray? {
        val bitmap = renderMergedBitmap(fiberResult, context)
        return try {
            val stream = ByteArrayOutputStream()
            // Quality 100 gives the least JPEG compression; the EXIF step works on the encoded
            // bytes, so it has to come after compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            val jpeg = stream.toByteArray()
            val result = embedExif(jpeg, fiberResult)
            stream.close()
            result
        } catch (e: IOException) {
            null
        }
    }

    private fun zoneStatusText(isPassZone: Boolean, context: Context): String =
        if (isPassZone) context.getString(R.string.pass)
        else context.getString(R.string.fail)
}
