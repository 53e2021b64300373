/*
 * Hosts a Media3 PlayerView inside Compose and binds it to an ExoPlayer supplied by the caller.
 * The factory attaches the player once, when the view is created. On each recomposition, update
 * rebinds it if needed.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

@Composable
fun VideoPlayer(
    exoPlayer: ExoPlayer,
    modifier: Modifier = Modifier
) {
    AndroidView(
        factory = { ctx: Context ->
            PlayerView(ctx).apply {
                player = exoPlayer
            }
        },
        modifier = modifier,
        update = { playerView ->
            if (playerView.player != exoPlayer) {
                // Reassigns only when recomposition passes a different ExoPlayer instance.
                playerView.player = exoPlayer
            }
        }
    )
}
