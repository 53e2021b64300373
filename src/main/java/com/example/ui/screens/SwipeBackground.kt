/*
 * Draws the red delete strip revealed behind a swiped notification card. The caller passes how
 * much width is currently exposed, and the rounded strip is sized to exactly that and placed by
 * the given alignment. A trash icon inside grows with a bouncy spring once the swipe's target
 * becomes the delete direction. Its accessibility label switches on the app language state.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Fondo delete + expansión
class SwipeBackground(
    private val exposedWidth: Dp,
    private val dismissState: SwipeToDismissBoxState,
    private val deleteDirection: SwipeToDismissBoxValue,
    private val alignRight: Alignment,
    private val appLanguage: State<String>
) {
    /**
     * It is declared as a RowScope extension, so it must be called inside a Row, although the body
     * uses nothing from that scope.
     */
    @Composable
    fun RowScope.Content() {
        // A zero or sub-dp exposure composes nothing at all.
        if (exposedWidth > 1.dp) {
            // The target is 1.25 when the swipe would settle on delete and 0.85 otherwise; at the
            // 22 dp base size below, that gives about 27.5 dp versus 18.7 dp.
            val iconScale by animateFloatAsState(
                targetValue = if (dismissState.targetValue == deleteDirection) 1.25f else 0.85f,
                animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
                label = "iconScale"
            )
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = alignRight
            ) {
                // The width tracks the exposed width, so the strip grows with the drag; 2 dp of
                // vertical padding insets it from the full height.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(exposedWidth)
                        .padding(vertical = 2.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    Color(0xFFEF4444),
                                    Color(0xFFDC2626)
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon is drawn only from 18 dp of exposure, so a narrow strip stays
                    // empty.
                    if (exposedWidth >= 18.dp) {
                        Icon(
                            Icons.Default.Delete, 
                            contentDescription = if (appLanguage.value == "FA") "حذف اعلان" else "Delete Notification", 
                            tint = Color.White, 
                            modifier = Modifier.size(22.dp * iconScale)
                        )
                    }
                }
            }
        }
    }
}
