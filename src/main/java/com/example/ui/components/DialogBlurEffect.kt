/*
 * On Android 12 and later, blurs whatever lies behind the dialog window that hosts this
 * composable; on older versions it does nothing. It must sit inside a dialog's content, because
 * the window comes from the view's parent, and it stops quietly when that parent is not a dialog
 * window provider.
 */
package com.example.ui.components

import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider

@Composable
fun DialogBlurBackground(radius: Dp = 24.dp) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val view = LocalView.current
        LaunchedEffect(Unit) {
            val window = (view.parent as? DialogWindowProvider)?.window ?: return@LaunchedEffect
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            
            val density = view.resources.displayMetrics.density
            // Converts dp to whole pixels: for example, 24dp at density 2.0 gives 48. The floor of
            // 1 keeps a very small radius from truncating to 0.
            val radiusPx = (radius.value * density).toInt().coerceAtLeast(1)
            
            // Apply blur to the window itself, which blurs everything beneath it
            val attributes = window.attributes
            attributes.blurBehindRadius = radiusPx
            window.attributes = attributes
            window.setBackgroundBlurRadius(radiusPx)
        }
    }
}
