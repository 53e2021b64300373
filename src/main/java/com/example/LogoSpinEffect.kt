/*
 * Runs an endless frame-callback loop that advances a shared rotation angle by elapsed time, so
 * the logo spins smoothly at a speed chosen when the effect starts.
 */
package com.example

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope

internal class LogoSpinEffect(
	private val isManualRefreshing: State<Boolean>,
	private val logoRotation: MutableState<Float>,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		// Read once at start, so later changes to manual refreshing leave the speed unchanged
		// while this loop runs.
		val speedDegPerMs = if (isManualRefreshing.value) 0.36f else 0.024f

		// The first frame only seeds the timestamp, so no rotation is added for it.
		var lastTs = withFrameNanos { it }

		while (true) {
			withFrameNanos { ts ->
				val dt = (ts - lastTs) / 1_000_000f
				lastTs = ts
				// Example: a 16 ms frame at 0.36 degrees per ms adds 5.76 degrees; the remainder
				// wraps the angle past 360.
				logoRotation.value = (logoRotation.value + speedDegPerMs * dt) % 360f
			}
		}
	}
}
