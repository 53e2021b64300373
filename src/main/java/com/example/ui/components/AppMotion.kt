/*
 * Gives Compose elements a spring-driven entrance, a shrink-on-press effect and an accent-tinted
 * glass surface, and provides a button built from these pieces. Each press effect reads the
 * pressed state from a MutableInteractionSource. The same source must also go to the clickable
 * that receives touches, or the scale never changes. pollsButton paints the surface for each
 * enabled/dark combination, and pollsButtonContentColor picks a text color to match that surface.
 * AppActionButton wires its own source into pressScale and clickable, and switches between a
 * glowing and a plain glass surface on selected.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.glassmorphic
import com.example.ui.theme.neonGlow

/**
 * Shared motion & interaction helpers:
 *  - [appEntrance]   : spring entrance (slide-up + scale + fade), re-run whenever the key changes
 *  - [pressScale]    : tactile scale-down on press (cards / buttons)
 */

/**
 * Brand accent and the deeper variant used for light-theme fills.
 */
val brandAccent = Color(0xFF38BDF8)
/**
 * lightFill swaps in this color only when the accent is exactly brandAccent; any other accent
 * passes through unchanged.
 */
val brandAccentDeep = Color(0xFF0284C7)

/**
 * Spring used by the entrance animation.
 */
private val EntranceSpring = spring<Float>(
    dampingRatio = Spring.DampingRatioMediumBouncy,
    stiffness = Spring.StiffnessLow
)

@Composable
fun Modifier.appEntrance(key: Any = Unit): Modifier {
    // Keying remember on key makes a fresh Animatable at 0 whenever key changes, so the entrance
    // replays. With the default Unit key it runs once each time the element enters composition.
    val progress = remember(key) { Animatable(0f) }
    // The effect uses the same key, so it restarts together with the new Animatable. Reading
    // progress.value during composition makes the modifier recompose on every animation frame.
    LaunchedEffect(key) { progress.animateTo(1f, EntranceSpring) }
    val p = progress.value
    // Offset and scale are linear in p. At p = 0.5 the layer sits 40 px lower at scale 0.985 with
    // alpha 0.5. The bouncy spring can overshoot 1, briefly giving a negative offset and a scale
    // just above 1.
    val offsetY = (1f - progress.value) * 80f
    val scale = 0.97f + (0.03f * p)
    return graphicsLayer(
        scaleX = scale,
        scaleY = scale,
        alpha = p,
        translationY = offsetY
    )
}

@Composable
fun Modifier.pressScale(
    interactionSource: MutableInteractionSource,
    pressedScale: Float = 0.96f
): Modifier {
    // This only becomes true when the passed source is the one the element's clickable reports
    // presses to.
    val pressed by interactionSource.collectIsPressedAsState()
    // Springs between 1 and pressedScale. With the default 0.96, the element shrinks by 4% while
    // held and bounces back on release.
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMedium
        ),
        label = "press_scale"
    )
    // The scale only affects drawing and does not change layout size.
    return this.scale(scale)
}

/**
 * Remembered so one source survives recomposition. The caller hands the same instance to clickable
 * and to pressScale or pollsButton.
 */
@Composable
fun rememberPressSource() = remember { MutableInteractionSource() }

/**
 * Behaves exactly like pressScale; only the animation label differs.
 */
@Composable
fun Modifier.pollsFeel(
    interactionSource: MutableInteractionSource,
    pressedScale: Float = 0.96f
): Modifier {
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) pressedScale else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMedium
        ),
        label = "polls_feel_scale"
    )
    return this.scale(scale)
}

// Light-theme fill: the brand accent is swapped for its deeper variant.
private fun lightFill(accent: Color): Color =
    if (accent == brandAccent) brandAccentDeep else accent

/**
 * Adds no click handling, so the caller must attach clickable with the same interactionSource. The
 * default glowAlpha depends on isDark, which is why isDark comes earlier in the parameter list.
 */
@Composable
fun Modifier.pollsButton(
    interactionSource: MutableInteractionSource,
    accentColor: Color,
    isDark: Boolean,
    cornerRadius: Dp = 14.dp,
    enabled: Boolean = true,
    fillAlpha: Float = 0.25f,
    glowRadius: Dp = 6.dp,
    glowAlpha: Float = if (isDark) 0.30f else 0.40f
): Modifier {
    val shape = RoundedCornerShape(cornerRadius)
    val pressed by interactionSource.collectIsPressedAsState()
    // Single 0.97 depth on press, only while enabled.
    val feelScale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.97f else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMedium
        ),
        label = "polls_button_scale"
    )
    // Scaling comes first so the glow and glass surface shrink together on press. When disabled,
    // the glow is left out and elevation drops to 1 dp.
    return scale(feelScale).then(
        if (enabled) Modifier.neonGlow(
            accentColor,
            glowRadius,
            glowAlpha,
            cornerRadius
        ) else Modifier
    ).glassmorphic(
        shape = shape,
        elevation = if (enabled) 4.dp else 1.dp,
        backgroundColor = when {
            // In dark theme the accent is drawn at fillAlpha. In light theme the fill is
            // lightFill's color at its own alpha, so fillAlpha has no effect there.
            enabled && isDark -> accentColor.copy(alpha = fillAlpha)
            enabled -> lightFill(accentColor)
            // Disabled surfaces ignore the accent: a faint white tint on dark and a faint black
            // tint on light.
            isDark -> Color(0x14FFFFFF)
            else -> Color(0x0F000000)
        },
        borderColor = if (enabled) {
            if (isDark) accentColor else lightFill(accentColor)
        } else {
            null
        }
    )
}

/**
 * isDark is guessed from the background's red channel. A near-black background such as 0x121212
 * has red ≈ 0.07, so it counts as dark. Enabled light buttons get white text because their fill is
 * the accent itself.
 */
@Composable
fun pollsButtonContentColor(
    isDark: Boolean = MaterialTheme.colorScheme.background.red < 0.5f,
    enabled: Boolean = true
): Color = when {
    !enabled -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
    isDark -> MaterialTheme.colorScheme.onSurface
    else -> Color.White
}

/**
 * Action button with a glass surface, a neon glow and border when selected,
 * and a tactile press.
 */
@Composable
fun AppActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    accentColor: Color = MaterialTheme.colorScheme.primary,
    isDark: Boolean = MaterialTheme.colorScheme.background.red < 0.5f,
    cornerRadius: Dp = 12.dp,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    fontSize: Int = 12
) {
    val shape = RoundedCornerShape(cornerRadius)
    // Press feedback comes only from pressScale, because clickable gets indication = null and
    // shares this source.
    val interactionSource = remember { MutableInteractionSource() }
    // The order matters: pressScale is outermost so the clipped glass and glow scale as one, and
    // padding is last so it only insets the text.
    Box(
        modifier = modifier
            .pressScale(interactionSource)
            .clip(shape)
            .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick)
            .then(
                if (selected) Modifier
                    .neonGlow(accentColor, 6.dp, if (isDark) 0.3f else 0.4f, cornerRadius)
                    .glassmorphic(
                        shape = shape,
                        elevation = 4.dp,
                        backgroundColor = if (isDark) accentColor.copy(alpha = 0.25f) else accentColor.copy(alpha = 0.18f)
                    )
                    .border(1.dp, accentColor, shape)
                else Modifier.glassmorphic(
                    shape = shape,
                    elevation = 1.dp,
                    backgroundColor = if (isDark) Color(0x14FFFFFF) else Color(0x0A000000)
                )
            )
            .padding(contentPadding),
        contentAlignment = Alignment.Center
    ) {
        // Text color: disabled is onSurface at 35%; selected is white on dark or the accent on
        // light; otherwise onSurface at 70%.
        Text(
            text = text,
            color = if (!enabled) {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f)
            } else if (selected) {
                if (isDark) Color.White else accentColor
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
            },
            fontSize = fontSize.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
