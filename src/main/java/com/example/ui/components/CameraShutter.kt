/*
 * Draws an eight-blade camera shutter over the full area as a function of a progress value, with
 * an optional white flash layer on top. Both composables share the same geometry: a regular
 * octagon aperture centred on the canvas, whose radius shrinks linearly to zero as progress goes
 * from 0 to 1 while the octagon turns by progress radians. CameraShutterTransition fills the
 * blades with a dark colour. CameraShutterOverlays draws only the divider lines, the red
 * highlights and the aperture ring, so the content beneath stays visible.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@Composable
fun CameraShutterTransition(
    modifier: Modifier = Modifier,
    progress: Float,
    flashAlpha: Float = 0f
) {
    // Skips composition entirely when neither the blades nor the flash would show, so a zero
    // progress with a zero flash adds no layers.
    if (progress <= 0f && flashAlpha <= 0f) return

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val centerX = w / 2f
            val centerY = h / 2f

            // The half-diagonal is the distance from the centre to a corner. On a 1080x1920 canvas
            // it is sqrt(540² + 960²) ≈ 1101.5. At progress 0 the octagon's edge midpoints lie at
            // 1.2 × cos(22.5°) ≈ 1.11 times that, which is beyond the corners, so the opening
            // covers the whole canvas.
            val diag = sqrt(centerX * centerX + centerY * centerY)
            val apertureRadius = 1.2f * diag * (1f - progress)

            val numBlades = 8
            // The rotation is in radians, so at progress 1 the aperture has turned by one radian
            // (about 57°).
            val rotationBase = progress * 1.0f

            // The step is π/4 (45°) per blade. The outer offset of 2.5π/8 (56.25°) swings each
            // blade's outer corners further around than its inner edge, so the blades slant like
            // an iris.
            val bladeAngleStep = (2.0 * Math.PI / numBlades).toFloat()
            val extendAngleOffset = (2.5 * Math.PI / numBlades).toFloat()

            val shutterDark = Color(0xFF141416)
            val dividerColor = Color(0xFF27272A)
            val accentColor = Color(0xFFE92429)

            // Each blade is a quadrilateral. Its inner edge is one side of the aperture octagon,
            // and its two outer corners sit at 2.5 times the half-diagonal, well off-canvas. The
            // outer points are taken in reverse angle order so the path does not cross itself.
            for (i in 0 until numBlades) {
                val angle1 = i * bladeAngleStep + rotationBase
                val angle2 = (i + 1) * bladeAngleStep + rotationBase

                val inner1X = centerX + cos(angle1) * apertureRadius
                val inner1Y = centerY + sin(angle1) * apertureRadius

                val inner2X = centerX + cos(angle2) * apertureRadius
                val inner2Y = centerY + sin(angle2) * apertureRadius

                val outRadius = diag * 2.5f
                val out1X = centerX + cos(angle2 + extendAngleOffset) * outRadius
                val out1Y = centerY + sin(angle2 + extendAngleOffset) * outRadius

                val out2X = centerX + cos(angle1 + extendAngleOffset) * outRadius
                val out2Y = centerY + sin(angle1 + extendAngleOffset) * outRadius

                val path = Path().apply {
                    moveTo(inner1X, inner1Y)
                    lineTo(inner2X, inner2Y)
                    lineTo(out1X, out1Y)
                    lineTo(out2X, out2Y)
                    close()
                }

                drawPath(path, color = shutterDark)

                // This edge, from angle1 inward to angle1 plus the offset outward, is the same
                // edge the previous blade ends on, so each divider marks a seam between two
                // neighbouring blades.
                drawLine(
                    color = dividerColor,
                    start = Offset(inner1X, inner1Y),
                    end = Offset(out2X, out2Y),
                    strokeWidth = 2f
                )

                // Highlights the inner quarter of each seam once progress passes 0.1. At progress
                // 0.5 the colour alpha is 0.5 × 0.8 = 0.4.
                if (progress > 0.1f) {
                    val highlightAlpha = progress.coerceIn(0f, 1f)
                    drawLine(
                        color = accentColor.copy(alpha = highlightAlpha * 0.8f),
                        start = Offset(inner1X, inner1Y),
                        end = Offset(
                            inner1X + (out2X - inner1X) * 0.25f,
                            inner1Y + (out2Y - inner1Y) * 0.25f
                        ),
                        strokeWidth = 3f
                    )
                }
            }

            // Outlines the aperture octagon only in mid-close. At 0.98 the radius in the 1080x1920
            // example is already about 1.2 × 1101.5 × 0.02 ≈ 26 px.
            if (progress > 0.05f && progress < 0.98f) {
                val ringPath = Path()
                for (i in 0 until numBlades) {
                    val angle = i * bladeAngleStep + rotationBase
                    val rx = centerX + cos(angle) * apertureRadius
                    val ry = centerY + sin(angle) * apertureRadius
                    if (i == 0) {
                        ringPath.moveTo(rx, ry)
                    } else {
                        ringPath.lineTo(rx, ry)
                    }
                }
                ringPath.close()
                drawPath(
                    path = ringPath,
                    color = accentColor.copy(alpha = 0.5f),
                    style = Stroke(width = 3f)
                )
            }
        }

        // Added after the Canvas inside the same Box, so the flash covers the blades.
        if (flashAlpha > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White.copy(alpha = flashAlpha))
            )
        }
    }
}

/**
 * Uses the same geometry as CameraShutterTransition but draws no blade fills. Only the angle1
 * outer corner is computed, because the divider and the highlight need nothing else.
 */
@Composable
fun CameraShutterOverlays(
    modifier: Modifier = Modifier,
    progress: Float,
    flashAlpha: Float = 0f
) {
    if (progress <= 0f && flashAlpha <= 0f) return

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val centerX = w / 2f
            val centerY = h / 2f

            val diag = sqrt(centerX * centerX + centerY * centerY)
            val apertureRadius = 1.2f * diag * (1f - progress)

            val numBlades = 8
            val rotationBase = progress * 1.0f

            val bladeAngleStep = (2.0 * Math.PI / numBlades).toFloat()
            val extendAngleOffset = (2.5 * Math.PI / numBlades).toFloat()

            val dividerColor = Color(0xFF27272A)
            val accentColor = Color(0xFFE92429)

            for (i in 0 until numBlades) {
                val angle1 = i * bladeAngleStep + rotationBase
                val angle2 = (i + 1) * bladeAngleStep + rotationBase

                val inner1X = centerX + cos(angle1) * apertureRadius
                val inner1Y = centerY + sin(angle1) * apertureRadius

                val outRadius = diag * 2.5f
                val out2X = centerX + cos(angle1 + extendAngleOffset) * outRadius
                val out2Y = centerY + sin(angle1 + extendAngleOffset) * outRadius

                // Dividers fade in with progress here instead of being fully opaque, for example
                // alpha 0.3 at progress 0.3.
                val dividerAlpha = progress.coerceIn(0f, 1f)
                drawLine(
                    color = dividerColor.copy(alpha = dividerAlpha),
                    start = Offset(inner1X, inner1Y),
                    end = Offset(out2X, out2Y),
                    strokeWidth = 2.5f
                )

                // The threshold is lower than in CameraShutterTransition (0.05 against 0.1) and
                // the alpha factor is higher (0.9), since no dark fill sits behind these lines.
                if (progress > 0.05f) {
                    val highlightAlpha = progress.coerceIn(0f, 1f)
                    drawLine(
                        color = accentColor.copy(alpha = highlightAlpha * 0.9f),
                        start = Offset(inner1X, inner1Y),
                        end = Offset(
                            inner1X + (out2X - inner1X) * 0.25f,
                            inner1Y + (out2Y - inner1Y) * 0.25f
                        ),
                        strokeWidth = 3.5f
                    )
                }
            }

            // Draws the same aperture octagon as the transition, with a stronger alpha of 0.7 and
            // a 3.5 px stroke.
            if (progress > 0.05f && progress < 0.98f) {
                val ringPath = Path()
                for (i in 0 until numBlades) {
                    val angle = i * bladeAngleStep + rotationBase
                    val rx = centerX + cos(angle) * apertureRadius
                    val ry = centerY + sin(angle) * apertureRadius
                    if (i == 0) {
                        ringPath.moveTo(rx, ry)
                    } else {
                        ringPath.lineTo(rx, ry)
                    }
                }
                ringPath.close()
                drawPath(
                    path = ringPath,
                    color = accentColor.copy(alpha = 0.7f),
                    style = Stroke(width = 3.5f)
                )
            }
        }

        // Stacked last in the Box, the flash draws over the dividers and the ring.
        if (flashAlpha > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White.copy(alpha = flashAlpha))
            )
        }
    }
}
