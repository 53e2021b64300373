/*
 * Flow collector that switches the shared selected tab index to 3 on every emitted event, ignoring
 * the payload.
 */
package com.example

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class SelectNotificationsTabCollector(
	private val selectedTab: MutableState<Int>,
) : FlowCollector<Unit> {
	override suspend fun emit(value: Unit) {
		selectedTab.value = 3
	}
}
