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

internal class SwipeDeleteBackground(
    private val exposedWidth: Dp,
    private val dismissState: SwipeToDismissBoxState,
    private val deleteDirection: SwipeToDismissBoxValue,
    private val alignRight: Alignment,
    private val appLanguage: State<String>
) {
    @Composable
    fun RowScope.Content() {
        // Below 1dp nothing is drawn and the scale animation is not started.
        if (exposedWidth > 1.dp) {
            val iconScale by animateFloatAsState(
                targetValue = if (dismissState.targetValue == deleteDirection) 1.25f else 0.85f,
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioMediumBouncy,
                    stiffness = Spring.StiffnessLow
                ),
                label = "iconScale"
            )
            // The full-size box pins the red strip to the alignRight edge, so the strip widens
            // from that edge as exposedWidth grows.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = alignRight
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(exposedWidth)
                        .padding(vertical = 2.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(
                            Brush.horizontalGradient(
                                colors = listOf(Color(0xFFEF4444), Color(0xFFDC2626))
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Narrower strips show only colour; the smallest scaled icon is about 18.7dp.
                    if (exposedWidth >= 18.dp) {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = if (appLanguage.value == "FA") "حذف گروه" else "Delete Group",
                            modifier = Modifier.size((22 * iconScale).dp),
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }
}
