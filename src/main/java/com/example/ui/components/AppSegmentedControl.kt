/*
 * Draws a pill-shaped segmented control. AppSegmentedControl lays out a full-width glassmorphic
 * row, and callers place AppSegmentItem children inside its RowScope. Items hold no state: the
 * caller passes selected and onClick and must change the selection itself. Both functions work out
 * isAppDark from the background's red channel by default, so passing one explicit value to the row
 * and to every item keeps them in agreement. A selected item gets a neon glow, an accent fill and
 * a border, and its icon, label and count badge change tint with selection and theme.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.glassmorphic
import com.example.ui.theme.neonGlow

@Composable
fun AppSegmentedControl(
    modifier: Modifier = Modifier,
    // Treat the theme as dark when the background's red channel is below half
    isAppDark: Boolean = MaterialTheme.colorScheme.background.red < 0.5f,
    content: @Composable RowScope.() -> Unit
) {
    // The translucent fill depends on isAppDark, and the 4dp padding is applied after glassmorphic
    // so items sit inset from the 24dp rounded edge; with Arrangement.Start, items pack to the
    // left unless they use weight.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .glassmorphic(
                shape = RoundedCornerShape(24.dp),
                elevation = 4.dp,
                fillColor = if (isAppDark) Color(0x660B0F19) else Color(0x14111827)
            )
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        content = content
    )
}

@Composable
fun AppSegmentItem(
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    isAppDark: Boolean = MaterialTheme.colorScheme.background.red < 0.5f,
    count: Int? = null,
    accentColor: Color = brandAccent,
    fontSize: Int = 12
) {
    val containerShape = RoundedCornerShape(20.dp)
    // Only the default brandAccent has a separate deep shade; any other accent is reused as its
    // own deep shade, so the light-theme fill and border match it exactly.
    val accentDeep = if (accentColor == brandAccent) brandAccentDeep else accentColor
    
    // Clip comes before clickable so the ripple stays inside the 20dp shape, and padding comes
    // last so the glow, fill and border cover the padded area too.
    Box(
        modifier = modifier
            .clip(containerShape)
            .clickable(onClick = onClick)
            .then(
                if (selected) {
                    // In the dark theme the fill is the accent at 30% alpha and the border at 40%;
                    // in the light theme both are the solid deep shade, which is why the label
                    // turns white.
                    Modifier
                        .neonGlow(
                            color = accentColor,
                            blurRadius = 12.dp,
                            glowAlpha = if (isAppDark) 0.4f else 0.5f,
                            cornerRadius = 20.dp
                        )
                        .background(
                            if (isAppDark) accentColor.copy(alpha = 0.3f) else accentDeep, 
                            containerShape
                        )
                        .border(
                            1.dp, 
                            if (isAppDark) accentColor.copy(alpha = 0.4f) else accentDeep, 
                            containerShape
                        )
                } else {
                    // Unselected items stay transparent so the row's glass fill shows through.
                    Modifier.background(Color.Transparent)
                }
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (selected) {
                        // A selected icon uses the accent over the faint dark-theme fill and white
                        // over the solid light-theme fill.
                        if (isAppDark) accentColor else Color.White
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
                // The gap is added only with an icon, so a label without one is not shifted.
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text = label,
                color = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = fontSize.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
            )
            // The badge appears only for positive counts; null, 0 or a negative count hides it and
            // its spacer.
            if (count != null && count > 0) {
                Spacer(Modifier.width(6.dp))
                // Selected in the dark theme gives the deep accent, selected in the light theme
                // gives 28% white over the solid fill, and unselected gives a faint white or black
                // tint for the theme.
                val badgeBg = if (selected) {
                    if (isAppDark) accentDeep else Color.White.copy(alpha = 0.28f)
                } else {
                    if (isAppDark) Color.White.copy(alpha = 0.12f) else Color.Black.copy(alpha = 0.06f)
                }
                Box(
                    modifier = Modifier
                        .background(badgeBg, CircleShape)
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = count.toString(),
                        color = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
