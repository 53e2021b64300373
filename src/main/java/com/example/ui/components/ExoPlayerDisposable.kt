/*
 * Releases the given player when its effect leaves composition; a null player is skipped.
 */
package com.example.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDisposable(private val exoPlayer: ExoPlayer?) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer?.release()
    }
}
