/*
 * Suspend function object that sets the shared animateIn flag to true when invoked, ignoring its
 * scope.
 */
package com.example

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AnimateInEffect(
	private val animateIn: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		animateIn.value = true
	}
}
