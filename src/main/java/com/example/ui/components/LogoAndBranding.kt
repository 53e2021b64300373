/*
 * Draws the app's branding in Compose: a red aperture logo painted on a canvas, a header that
 * stacks that logo over a title and subtitle picked by a language code, and a circular user
 * avatar. StudioLogo paints a gradient disc, then erases six blade lines and a hexagonal hole with
 * BlendMode.Clear, so those cut-outs show whatever lies behind the logo. AppBrandingHeader reuses
 * StudioLogo at 100 dp. UserAvatar maps a profile key to a bundled drawable, and otherwise draws
 * the first letter of a display name on a tinted circle.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.data.local.UserEntity
import com.example.util.DisplayNames

import java.util.Locale

/**
 * A vector logo representing the "Content Creation Studio".
 * Draws a pinhole lens (aperture) rendered entirely in code.
 */
@Composable
fun StudioLogo(
    modifier: Modifier = Modifier,
    sizeDp: Int = 180
) {
    val blurAmount = when {
        sizeDp >= 150 -> 6.dp
        sizeDp >= 100 -> 4.dp
        sizeDp >= 40 -> 2.dp
        else -> 1.dp
    }
    // Read here because a composable cannot be called inside the Canvas draw lambda; the drawing
    // only captures the resulting boolean.
    val isDarkTheme = isSystemInDarkTheme()

    // An alpha just under 1 makes the layer composite offscreen, so the BlendMode.Clear draws
    // below erase pixels of this layer only and do not punch through to the window beneath.
    Box(
        modifier = modifier
            .size(sizeDp.dp)
            .graphicsLayer { alpha = 0.99f },
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val centerX = w / 2f
            val centerY = h / 2f

            // Use ~98% of available drawing square (leaves tiny breathing space)
            val R = (minOf(w, h) / 2f) * 0.98f
            val r = R * 0.23f // Pinhole hole radius

            // Length of the tangent from a point at distance r to the rim circle; with R = 100 and
            // r = 23 it is sqrt(10000 − 529) ≈ 97.3.
            val distCenterToVertex = Math.sqrt((R * R - r * r).toDouble()).toFloat()
            val lineWidth = R * 0.055f

            // 1. Draw the inner body gradient circle
            val bodyBrush = Brush.linearGradient(
                colors = if (isDarkTheme) {
                    listOf(
                        Color(0xFFFF5147),
                        Color(0xFFE01B20),
                        Color(0xFF7A0A10)
                    )
                } else {
                    listOf(
                        Color(0xFFFF3B30),
                        Color(0xFFE81E23),
                        Color(0xFFA30D14)
                    )
                },
                start = Offset(centerX - R, centerY - R),
                end = Offset(centerX + R, centerY + R)
            )

            // The disc must be painted first so the later Clear draws have pixels to erase.
            drawCircle(
                brush = bodyBrush,
                radius = R,
                center = Offset(centerX, centerY)
            )

            // 2. Cut the aperture blade lines, each tangent to the inner circle and reaching the rim
            for (k in 0 until 6) {
                // Gives 90°, 150°, … 390°, six lines spaced 60° apart.
                val rotationAngleDeg = 60f * k + 90f
                val rad = (rotationAngleDeg * Math.PI / 180f).toFloat()

                // Point A lies on the circle of radius r in the direction of the current angle.
                val aX = centerX + r * Math.cos(rad.toDouble()).toFloat()
                val aY = centerY + r * Math.sin(rad.toDouble()).toFloat()

                // Direction vector perp to the radius ray
                val perpX = -Math.sin(rad.toDouble()).toFloat()
                // The radius direction rotated by +90°, so a line through A along this vector is
                // tangent to the radius-r circle at A.
                val perpY = Math.cos(rad.toDouble()).toFloat()

                val startOffset = distCenterToVertex
                // B lands exactly on the rim, since its squared distance from the centre is r² +
                // (R² − r²) = R².
                val bX = aX + startOffset * perpX
                val bY = aY + startOffset * perpY

                // Clean creases using subtractive clip layer
                drawLine(
                    color = Color.Black,
                    start = Offset(bX, bY),
                    end = Offset(aX, aY),
                    strokeWidth = lineWidth,
                    cap = StrokeCap.Round,
                    blendMode = BlendMode.Clear
                )
            }

            // 3. Carve out hexagonal pinhole opening hole using BlendMode.Clear
            val rHex = r / (0.866025f) // Outer radius of the regular pinhole hexagon
            // Dividing by sqrt(3)/2 makes the hexagon's apothem equal r; with r = 23 the vertex
            // radius is about 26.56. Vertices at 0°, 60°, … put edge midpoints at 30°, 90°, 150°,
            // …, so the blade lines at 90°, 150°, … start at the midpoints of their edges.
            val hexPath = Path().apply {
                for (k in 0 until 6) {
                    val angle = (60.0 * k * Math.PI / 180.0).toFloat()
                    val px = centerX + rHex * Math.cos(angle.toDouble()).toFloat()
                    val py = centerY + rHex * Math.sin(angle.toDouble()).toFloat()
                    if (k == 0) moveTo(px, py) else lineTo(px, py)
                }
                close()
            }

            // Clear sets the covered pixels to fully transparent, so the colour given is
            // irrelevant.
            drawPath(
                path = hexPath,
                color = Color.Black,
                blendMode = BlendMode.Clear
            )

            // 4. Draw a light-edge rim over the gradient aperture ring
            drawCircle(
                color = Color.White.copy(alpha = if (isDarkTheme) 0.22f else 0.18f),
                radius = R * 0.995f,
                center = Offset(centerX, centerY),
                style = Stroke(width = R * 0.035f)
            )
        }
    }
}

/**
 * Branding header with the logo, title and subtitle.
 */
@Composable
fun AppBrandingHeader(
    modifier: Modifier = Modifier,
    appLanguage: String = "FA"
) {
    // The title and subtitle are matched case-sensitively against "FA"; any other value, including
    // "fa", shows the English text.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Uses a fixed 100 dp logo regardless of the header's modifier.
        StudioLogo(sizeDp = 100)
        
        Spacer(modifier = Modifier.height(12.dp))
        
        Text(
            text = if (appLanguage == "FA") "استودیو تولید محتوا" else "Content Creation Studio",
            style = MaterialTheme.typography.titleMedium.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            ),
            textAlign = TextAlign.Center
        )
        
        Text(
            text = if (appLanguage == "FA") "سامانه مدیریت و برنامه\u200cریزی یکپارچه" else "Integrated Management & Planning System",
            style = MaterialTheme.typography.bodySmall.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            ),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Avatar from a bundled drawable, or the user's initial as a fallback.
 */
@Composable
fun UserAvatar(
    user: UserEntity?,
    modifier: Modifier = Modifier,
    size: androidx.compose.ui.unit.Dp = 40.dp
) {
    // Only the four exact keys resolve to a drawable; a null user, a null key or any other string,
    // such as a URL, yields null and takes the initial-letter path.
    val validDrawableResId = user?.profilePhotoUrl?.let { key ->
        when (key) {
            "avatar_1" -> R.drawable.avatar_1
            "avatar_2" -> R.drawable.avatar_2
            "avatar_3" -> R.drawable.avatar_3
            "avatar_4" -> R.drawable.avatar_4
            else -> null
        }
    }

    if (validDrawableResId != null) {
        // Bundled avatar drawable
        Image(
            painter = painterResource(id = validDrawableResId),
            contentDescription = "User Avatar",
            modifier = modifier
                .size(size)
                .clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    } else {
        // Initial letter fallback
        val name = DisplayNames.of(user).ifBlank { "U" }
        // Locale.ROOT keeps uppercasing independent of the device locale, so for example a Turkish
        // locale does not turn 'i' into a dotted capital.
        val firstChar = (name.firstOrNull() ?: 'U').toString().uppercase(Locale.ROOT)
        
        // The caller's modifier is applied first, then the fixed size, the circular clip and the
        // container colour.
        Box(
            modifier = modifier
                .size(size)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center
        ) {
            // The font scales with the avatar; the default 40 dp gives 16.8 sp.
            Text(
                text = firstChar,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
