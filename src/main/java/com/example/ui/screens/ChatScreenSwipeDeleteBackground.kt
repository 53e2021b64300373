/*
 * Draws the red delete backdrop behind a swiped poll row, sized to whatever exposed width the
 * caller passes in. Nothing is drawn until more than 1 dp is exposed. From there a red strip is
 * placed inside a full-size box using alignRight, and a trash icon is added once the strip is at
 * least 18 dp wide. The icon's scale springs between 0.85 and 1.25, depending on whether the
 * dismiss state is heading for deleteDirection. The icon's accessibility label follows
 * appLanguage.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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

@Composable
fun ChatScreenSwipeDeleteBackground(
    exposedWidth: Dp,
    dismissState: SwipeToDismissBoxState,
    deleteDirection: SwipeToDismissBoxValue,
    alignRight: Alignment,
    appLanguage: State<String>,
) {
    // At 1 dp or less, the animation and both boxes are left out of composition entirely, so a row
    // at rest renders nothing here.
    if (exposedWidth > 1.dp) {
                                // Bouncy icon scale when fully swiped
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
                                    // The strip takes exactly the exposed width, with a 2 dp
                                    // vertical inset and 24 dp rounded corners, so it grows with
                                    // the swipe instead of filling the row.
                                    Box(
                                        modifier = Modifier
                                            .fillMaxHeight()
                                            .width(exposedWidth)
                                            .padding(vertical = 2.dp)
                                            .clip(
                                                RoundedCornerShape(24.dp)
                                            )
                                            .background(
                                                Brush.horizontalGradient(
                                                    listOf(
                                                        Color(0xFFEF4444),
                                                        Color(0xFFDC2626)
                                                    )
                                                )
                                            ),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // Between just over 1 dp and 18 dp only the bare red strip
                                        // shows; the icon appears from 18 dp onward.
                                        if (exposedWidth >= 18.dp) {
                                            Icon(
                                                imageVector = Icons.Filled.Delete,
                                                contentDescription = if (appLanguage.value == "FA") "حذف همفکری" else "Delete Poll",
                                                modifier = Modifier.size((22 * iconScale).dp),
                                                tint = Color.White
                                            )
                                        }
                                    }
                                }
                            }
}
