/*
 * Draws the red panel shown behind a swipe-to-dismiss row, in one form for single tasks and one
 * for groups. Each takes the exposed width, the dismiss state and the delete direction from the
 * caller. The panel grows to that width, sits where alignRight puts it, and shows a trash icon
 * once it is wide enough. The icon springs larger when the dismiss state's target equals
 * deleteDirection and smaller otherwise, and its label follows appLanguage. SwipeDeleteBackground
 * is itself a composable RowScope lambda, while SwipeDeleteGroupBackground must be called as
 * Content() from inside a RowScope.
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

internal class SwipeDeleteBackground(
    private val exposedWidth: Dp,
    private val dismissState: SwipeToDismissBoxState,
    private val deleteDirection: SwipeToDismissBoxValue,
    private val alignRight: Alignment,
    private val appLanguage: State<String>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
                    // The backing panel is drawn only once the swipe has exposed some width.
                    if (exposedWidth > 1.dp) {
                        // The target is 1.25 when the swipe has reached the delete target and 0.85
                        // otherwise, moved by a low-stiffness bouncy spring. The state is created
                        // only inside this branch, so it is dropped when the panel disappears and
                        // starts again at its target next time.
                        val iconScale by animateFloatAsState(
                            targetValue = if (dismissState.targetValue == deleteDirection) 1.25f else 0.85f,
                            animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
                            label = "iconScale"
                        )
                        
                        // This outer box spans the whole row only to position the inner panel, for
                        // example against one edge via alignRight.
                        Box(
                            modifier = Modifier
                                .fillMaxSize(),
                            contentAlignment = alignRight
                        ) {
                            // Order matters: the 2dp vertical padding comes before clip and
                            // background, so the red rounded panel is inset 2dp from the top and
                            // bottom of the row.
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .width(exposedWidth)
                                    .padding(vertical = 2.dp)
                                    .clip(RoundedCornerShape(24.dp))
                                    .background(
                                        brush = Brush.horizontalGradient(
                                            colors = listOf(Color(0xFFEF4444), Color(0xFFDC2626))
                                        )
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // The icon stays hidden while the panel is too narrow for it
                                if (exposedWidth >= 18.dp) {
                                    // Worked sizes: 22dp times 0.85 gives 18.7dp at rest, and 22dp
                                    // times 1.25 gives 27.5dp once the delete target is reached.
                                    Icon(
                                        imageVector = Icons.Default.Delete,
                                        contentDescription = if (appLanguage.value == "FA") "حذف کار" else "Delete Task",
                                        modifier = Modifier
                                            .size(22.dp * iconScale),
                                        tint = Color.White
                                    )
                                }
                            }
                        }
                    }
    }
}

/**
 * This is the same panel as SwipeDeleteBackground, but with 20dp corners, a group label, and an
 * extension function instead of an invoke operator.
 */
internal class SwipeDeleteGroupBackground(
    private val exposedWidth: Dp,
    private val dismissState: SwipeToDismissBoxState,
    private val deleteDirection: SwipeToDismissBoxValue,
    private val alignRight: Alignment,
    private val appLanguage: State<String>
) {
    @Composable
    fun RowScope.Content() {
        if (exposedWidth > 1.dp) {
            // This uses the same spring as the task version: 0.85 at rest and 1.25 once the
            // dismiss target equals deleteDirection.
            val iconScale by animateFloatAsState(
                targetValue = if (dismissState.targetValue == deleteDirection) 1.25f else 0.85f,
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioMediumBouncy,
                    stiffness = Spring.StiffnessLow
                ),
                label = "iconScale"
            )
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
                    if (exposedWidth >= 18.dp) {
                        // (22 * iconScale).dp gives the same sizes as 22.dp * iconScale in the
                        // task version, from 18.7dp to 27.5dp.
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
