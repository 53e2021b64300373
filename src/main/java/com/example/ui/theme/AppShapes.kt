/*
 * Supplies fixed rounded-corner shapes at five radii and chooses menu background and content
 * colors by dark or light mode; nothing here holds mutable state.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object AppShapes {
	// Core component shapes
	val Small: RoundedCornerShape = RoundedCornerShape(10.dp)
	val Medium: RoundedCornerShape = RoundedCornerShape(14.dp)
	val Large: RoundedCornerShape = RoundedCornerShape(20.dp)
	val Dialog: RoundedCornerShape = RoundedCornerShape(24.dp)
	val Menu: RoundedCornerShape = RoundedCornerShape(16.dp)

	// Menu palette
	fun menuBackground(isDark: Boolean): Color = if (isDark) Color(0xFF16182A) else Color(0xFFF7F7FB)
	/**
	 * Pass the same isDark value given to menuBackground so the menu's surface and content colors
	 * come from the same theme.
	 */
	fun menuContent(isDark: Boolean): Color = if (isDark) Color(0xFFF1F5F9) else Color(0xFF0F172A)
}
