/*
 * Holds two reusable composable lambdas that draw 20 dp settings and info icons tinted with the
 * theme's primary color, ready to pass as slot content.
 */
package com.example

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object TopBarIcons {
	/**
	 * A null content description marks the icon as decorative, so accessibility services skip it
	 * and any clickable parent needs its own label.
	 */
	val settings: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.Settings,
			contentDescription = null,
			modifier = Modifier.size(20.dp),
			tint = MaterialTheme.colorScheme.primary,
		)
	}

	val info: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.Info,
			contentDescription = null,
			modifier = Modifier.size(20.dp),
			tint = MaterialTheme.colorScheme.primary,
		)
	}
}
