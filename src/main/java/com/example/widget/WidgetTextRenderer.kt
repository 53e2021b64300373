package com.example.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import androidx.annotation.ColorInt
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat
import java.util.HashMap

/**
 * Renders a string to a [Bitmap] using a [TextPaint] and a [StaticLayout]. The returned
 * bitmap is sized to the text's own measured width.
 */
object WidgetTextRenderer {

    /**
     * Keyed by font resource id, so each font loads once per process.
     */
    private val typefaceCache = HashMap<Int, Typeface>()

    private fun typeface(context: Context, fontRes: Int): Typeface =
        typefaceCache.getOrPut(fontRes) {
            // A font that fails to load falls back to the default typeface, and that fallback is
            // cached too.
            ResourcesCompat.getFont(context, fontRes) ?: Typeface.DEFAULT
        }

    /**
     * @param fontRes      R.font.* resource id
     * @param textSizeSp   text size in sp
     * @param maxWidthPx   maximum layout width in px (long text wraps/ellipsizes instead of shrinking)
     * @param maxLines     cap on lines; a single line is ellipsized at the end
     * @param letterSpacingEm letter spacing in em; 0 leaves the paint's default spacing
     */
    fun render(
        context: Context,
        text: String,
        @FontRes fontRes: Int,
        textSizeSp: Float,
        @ColorInt color: Int,
        maxWidthPx: Int,
        maxLines: Int = 1,
        letterSpacingEm: Float = 0f,
    ): Bitmap {
        // Zero or negative widths become 1 px, since layout and bitmap sizes must be positive.
        val width = maxWidthPx.coerceAtLeast(1)
        val dm = context.resources.displayMetrics
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = typeface(context, fontRes)
            // scaledDensity includes the user's font scale, so sp sizes follow the system text
            // size setting.
            textSize = textSizeSp * dm.scaledDensity
            this.color = color
            if (letterSpacingEm != 0f) letterSpacing = letterSpacingEm
        }

        // One line is ellipsized up front; multi-line text is cut by setMaxLines with setEllipsize
        // on the builder.
        val source: CharSequence = if (maxLines <= 1)
            TextUtils.ellipsize(text, paint, width.toFloat(), TextUtils.TruncateAt.END)
        else
            text

        val layout = StaticLayout.Builder.obtain(source, 0, source.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .setLineSpacing(0f, 1f)
            .setTextDirection(TextDirectionHeuristics.LOCALE)
            .setMaxLines(maxLines)
            .apply { if (maxLines > 1) setEllipsize(TextUtils.TruncateAt.END) }
            .build()

        // Size the bitmap to the widest line, from the leftmost line start: right-to-left lines sit
        // at the layout's right edge.
        var widest = 0f
        var left = width.toFloat()
        repeat(layout.lineCount) { i -> widest = maxOf(widest, layout.getLineWidth(i)); left = minOf(left, layout.getLineLeft(i)) }
        // Trimmed to the widest line, e.g. 120 px of text in a 300 px limit gives a 120 px bitmap;
        // empty text still gets 1 px.
        val bmpWidth = widest.toInt().coerceIn(1, width)
        val bmpHeight = layout.height.coerceAtLeast(1)

        val bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888)
        layout.draw(Canvas(bitmap).apply { translate(-left, 0f) })
        return bitmap
    }

    fun dpToPx(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density).toInt()
}
