/*
 * Inserts one given media entity through the view model's repository when invoked.
 */
package com.example.ui

import com.example.data.local.MediaEntity

class MediaInserter(private val model: MainViewModel, private val media: MediaEntity) {
    suspend operator fun invoke() {
        model.repository.insertMedia(media)
    }
}
