/*
 * Flow collector that turns every emitted Unit event into showing the send-notification dialog by
 * setting the shared state to true.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// FlowCollector para mostrar dialog
class ShowSendNotificationCollector(
    private val showSendNotificationDialog: MutableState<Boolean>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        showSendNotificationDialog.value = true
    }
}
