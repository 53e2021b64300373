/*
 * Records the media id, calls ensureUserExists for the uploader email, then inserts the media.
 */
package com.example.ui

import com.example.data.local.MediaEntity

suspend fun MainViewModel.syncMedia(media: MediaEntity, fetchedMediaIds: MutableSet<String>) {
    fetchedMediaIds.add(media.id)
    ensureUserExists(media.uploaderEmail)
    repository.insertMedia(media)
}
