/*
 * Flow collector that sets the shared selected tab index to 7 whenever an event is emitted.
 */
package com.example

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class SelectPlansTabCollector(
	private val selectedTab: MutableState<Int>,
) : FlowCollector<Unit> {
	override suspend fun emit(value: Unit) {
		selectedTab.value = 7
	}
}
