/*
 * Sets the shared animate-in flag to true so that anything reading that state sees the change.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

suspend fun chatScreenAnimateIn(animateIn: MutableState<Boolean>) {
    animateIn.value = true
}
