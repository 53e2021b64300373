/*
 * Keeps one ExoPlayer for the whole app, built on first play, and publishes the loaded URL and
 * playing state as StateFlows for observers. A listener attached at creation keeps both flows in
 * step with the player, clearing the URL when playback ends or fails. Play loads a new item only
 * when the URL differs from the current one, so the same URL resumes. Pause and stop are no-ops on
 * the player before the first play but still reset the flags.
 */
package com.example.util

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object GlobalAudioPlayer {
    private var exoPlayer: ExoPlayer? = null
    private var playerListener: Player.Listener? = null

    private val _currentUrl = MutableStateFlow<String?>(null)
    val currentUrl: StateFlow<String?> = _currentUrl

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying

    /**
     * The application context keeps the singleton from holding an activity; later calls reuse the
     * same player and listener.
     */
    private fun getPlayer(context: Context): ExoPlayer {
        if (exoPlayer == null) {
            val appContext = context.applicationContext
            val attributes = AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build()
            exoPlayer = ExoPlayer.Builder(appContext).build().apply {
                setAudioAttributes(attributes, true)
                playerListener = object : Player.Listener {
                    override fun onIsPlayingChanged(isPlayingValue: Boolean) {
                        _isPlaying.value = isPlayingValue
                    }
                    override fun onPlaybackStateChanged(state: Int) {
                        // Clearing the URL at the end makes a later play of that same URL reload
                        // and start from the beginning.
                        if (state == Player.STATE_ENDED) {
                            _isPlaying.value = false
                            _currentUrl.value = null
                        }
                    }
                    // A failed load leaves the player idle; clearing the URL makes the next play
                    // of it prepare again, and the optimistic playing flag is taken back.
                    override fun onPlayerError(error: PlaybackException) {
                        _isPlaying.value = false
                        _currentUrl.value = null
                    }
                }
                addListener(playerListener!!)
            }
        }
        return exoPlayer!!
    }

    fun play(context: Context, url: String) {
        val player = getPlayer(context)
        // For example, play(a), pause(), play(a) resumes where it paused, while play(b) stops a
        // and prepares b.
        if (_currentUrl.value != url) {
            player.stop()
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
            _currentUrl.value = url
        }
        player.play()
        // The flag is set at once; the listener callbacks may overwrite it later.
        _isPlaying.value = true
    }

    fun pause() {
        exoPlayer?.pause()
        _isPlaying.value = false
    }

    fun stop() {
        exoPlayer?.stop()
        _currentUrl.value = null
        _isPlaying.value = false
    }
}
