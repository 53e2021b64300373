/*
 * Deletes the stored media whose id matches, found in one snapshot of all stored media.
 */
package com.example.ui

import kotlinx.coroutines.flow.firstOrNull

class MediaDeleter(private val model: MainViewModel, private val deletedMediaId: String) {
    suspend operator fun invoke() {
        val localList = model.repository.getAllMedia().firstOrNull() ?: emptyList()
        val targetMedia = localList.find { it.id == deletedMediaId }
        // An unknown id, or a flow that emits no list, deletes nothing.
        if (targetMedia != null) {
            model.repository.deleteMedia(targetMedia)
        }
    }
}
