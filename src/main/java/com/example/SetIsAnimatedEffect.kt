/*
 * Suspend function object that sets the shared isAnimated state to true when run; the scope is
 * unused.
 */
package com.example

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SetIsAnimatedEffect(
	private val isAnimated: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		isAnimated.value = true
	}
}
