package com.example.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.example.ui.components.brandAccent
import com.example.ui.components.brandAccentDeep

// Dark and light palettes; components tell them apart by the background's red channel (< 0.5 is
// dark), so the dark background stays below and the light one above that line.
private val DarkColors = darkColorScheme(
    primary = brandAccent,
    onPrimary = Color(0xFF0B0F19),
    secondary = brandAccentDeep,
    background = Color(0xFF0B0F19),
    onBackground = Color(0xFFF1F5F9),
    surface = Color(0xFF16182A),
    onSurface = Color(0xFFF1F5F9),
)

private val LightColors = lightColorScheme(
    primary = brandAccentDeep,
    onPrimary = Color.White,
    secondary = brandAccent,
    background = Color(0xFFF7F7FB),
    onBackground = Color(0xFF0F172A),
    surface = Color.White,
    onSurface = Color(0xFF0F172A),
)

/**
 * The app theme: the Material3 palette for [darkTheme], and right-to-left layout when
 * [appLanguage] is Farsi ("FA", any case).
 */
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean,
    appLanguage: String,
    content: @Composable () -> Unit
) {
    val layoutDirection = if (appLanguage.equals("FA", ignoreCase = true)) LayoutDirection.Rtl else LayoutDirection.Ltr
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors) {
        // Texts without a colour of their own follow the palette (a transparent Surface passes it on).
        CompositionLocalProvider(LocalLayoutDirection provides layoutDirection, LocalContentColor provides MaterialTheme.colorScheme.onBackground, content = content)
    }
}

/** Full-screen backdrop: a vertical gradient in the palette's background tones. */
fun Modifier.appBackground(isDark: Boolean): Modifier = background(
    Brush.verticalGradient(
        if (isDark) listOf(Color(0xFF0B0F19), Color(0xFF16182A))
        else listOf(Color(0xFFF7F7FB), Color(0xFFE6EEF8))
    )
)

/**
 * Glass surface: a shadow of [elevation], a translucent fill and a thin edge, all in [shape].
 * The fill is the first of [backgroundColor], [fillColor] and [tint] given, else a translucent
 * surface colour; a null [borderColor] gives the default light edge. Compose cannot blur what
 * lies behind a node, so [blurRadius] changes nothing; the translucent fill stands in for frost.
 */
@Composable
fun Modifier.glassmorphic(
    shape: Shape,
    elevation: Dp = 0.dp,
    blurRadius: Dp = 0.dp,
    backgroundColor: Color? = null,
    borderColor: Color? = null,
    borderWidth: Dp = 1.dp,
    fillColor: Color? = null,
    tint: Color? = null
): Modifier {
    val isDark = MaterialTheme.colorScheme.background.red < 0.5f
    val fill = backgroundColor ?: fillColor ?: tint
        ?: MaterialTheme.colorScheme.surface.copy(alpha = if (isDark) 0.55f else 0.7f)
    val edge = borderColor ?: if (isDark) Color.White.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.8f)
    return shadow(elevation, shape, clip = false)
        .background(fill, shape)
        .border(borderWidth, edge, shape)
}

/**
 * Coloured glow behind the content: a rounded rect of the node's size whose shadow, [blurRadius]
 * wide, is drawn in [color] at [glowAlpha].
 */
fun Modifier.neonGlow(color: Color, blurRadius: Dp, glowAlpha: Float, cornerRadius: Dp): Modifier = drawBehind {
    val paint = android.graphics.Paint().apply {
        this.color = android.graphics.Color.TRANSPARENT
        setShadowLayer(blurRadius.toPx(), 0f, 0f, color.copy(alpha = glowAlpha).toArgb())
    }
    drawIntoCanvas { canvas ->
        canvas.nativeCanvas.drawRoundRect(0f, 0f, size.width, size.height, cornerRadius.toPx(), cornerRadius.toPx(), paint)
    }
}

/** Outlined text field colours on glass: translucent container, brand-accent focus. */
@Composable
fun glassmorphicTextFieldColors(isAppDark: Boolean): TextFieldColors {
    val text = if (isAppDark) Color(0xFFF1F5F9) else Color(0xFF0F172A)
    val accent = if (isAppDark) brandAccent else brandAccentDeep
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = text,
        unfocusedTextColor = text,
        focusedContainerColor = if (isAppDark) Color(0x1AFFFFFF) else Color(0x99FFFFFF),
        unfocusedContainerColor = if (isAppDark) Color(0x0FFFFFFF) else Color(0x66FFFFFF),
        focusedBorderColor = accent,
        unfocusedBorderColor = text.copy(alpha = 0.2f),
        focusedLabelColor = accent,
        unfocusedLabelColor = text.copy(alpha = 0.6f),
        cursorColor = accent,
        focusedLeadingIconColor = accent,
        unfocusedLeadingIconColor = text.copy(alpha = 0.6f),
        focusedPlaceholderColor = text.copy(alpha = 0.4f),
        unfocusedPlaceholderColor = text.copy(alpha = 0.4f)
    )
}
