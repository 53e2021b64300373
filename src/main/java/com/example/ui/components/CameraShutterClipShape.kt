package com.example.ui.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Clip outline of eight quadrilateral blades; progress 0 leaves them spread widest, 1 collapses
 * their outer edge onto the center.
 */
class CameraShutterClipShape(val progress: Float) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val w = size.width
        val h = size.height
        val cx = w / 2f
        val cy = h / 2f
        // Half the diagonal of the rectangle, enough to cover it completely from the center
        val maxRadius = sqrt(cx * cx + cy * cy)
        
        // At progress=0.0, the shutter is wide open (radius covers the whole area)
        // At progress=1.0, the shutter blades close completely (radius collapses to 0 in the center)
        val blendRadius = 1.2f * maxRadius * (1f - progress)
        val numBlades = 8
        // As the shutter closes, the blades rotate by `progress` radians
        val bladeRotation = progress * 1f
        // One blade per 45 degrees: 2π / 8 ≈ 0.785 rad.
        val angleStep = (2f * Math.PI / numBlades).toFloat()
        // About 0.982 rad, wider than one step, so each blade's far edge is skewed past its own
        // sector.
        val overlapAngle = (2.5 * Math.PI / numBlades).toFloat() // overlaps extend to give blade depth
        
        val path = Path()
        for (i in 0 until numBlades) {
            // At progress 0.5, blade 1 spans 1.285 to 2.071 rad.
            val angle1 = i * angleStep + bladeRotation
            val angle2 = (i + 1) * angleStep + bladeRotation
            
            // Outer blade hole circle boundaries (aperture)
            val outerX1 = cx + blendRadius * cos(angle1)
            val outerY1 = cy + blendRadius * sin(angle1)
            val outerX2 = cx + blendRadius * cos(angle2)
            val outerY2 = cy + blendRadius * sin(angle2)
            
            // Inner overlap points extended outside of the image boundaries to allow blades to crisscross
            val rInner = 2.5f * maxRadius
            // Example: maxRadius 100 puts these points 250 px from the center, past every corner.
            val innerX1 = cx + rInner * cos(angle1 + overlapAngle)
            val innerY1 = cy + rInner * sin(angle1 + overlapAngle)
            val innerX2 = cx + rInner * cos(angle2 + overlapAngle)
            val innerY2 = cy + rInner * sin(angle2 + overlapAngle)
            
            val bladePath = Path().apply {
                moveTo(outerX1, outerY1)
                lineTo(outerX2, outerY2)
                lineTo(innerX2, innerY2)
                lineTo(innerX1, innerY1)
                close()
            }
            path.addPath(bladePath)
        }
        return Outline.Generic(path)
    }
}
