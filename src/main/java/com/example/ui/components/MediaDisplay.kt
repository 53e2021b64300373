/*
 * Supplies composable lambdas for media controls: a full-screen icon, a close icon and a download
 * button body. All are tinted white and carry description strings for accessibility. Each factory
 * returns its lambda without composing anything, and content appears only when the lambda is
 * invoked.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.util.CloudSyncManager
import com.example.util.GlobalAudioPlayer
import com.example.util.VideoCacheManager
import com.example.util.getSignedMediaUrl
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Uses the fully qualified material3 Icon because this file imports no Icon; it is sized 18.dp
 * like the download icon.
 */
private fun fullScreenIconContent(): @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.AspectRatio,
        contentDescription = "تمام صفحه",
        modifier = Modifier.size(18.dp),
        tint = Color.White
    )
}

/**
 * Has no size modifier, so the Icon falls back to its default size instead of the 18.dp used by
 * its siblings.
 */
private fun closeButtonContent(): @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "بستن",
        tint = Color.White
    )
}

/**
 * The RowScope receiver lets it fit a Row-based slot such as a button's content. It still lays out
 * its own Row, spacing icon and label 6.dp apart and centring them vertically.
 */
private fun downloadButtonContent(): @Composable RowScope.() -> Unit = {
    androidx.compose.foundation.layout.Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        androidx.compose.material3.Icon(
            imageVector = Icons.Default.Download,
            contentDescription = "دانلود PDF",
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
        // 13.sp semibold white text placed after the 18.dp icon.
        Text(
            "دانلود PDF",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * One media item read through a signed URL: an image, a video, an audio player, or (any other
 * type) a button that opens the document. Outside [isExpanded], images and videos have a
 * full-screen button that shows this container expanded in a dialog.
 */
@Composable
fun MediaDisplayContainer(url: String, type: String, isDark: Boolean, isExpanded: Boolean) {
    val context = LocalContext.current
    val signedUrl by produceState<String?>(null, url) { value = CloudSyncManager.getSignedMediaUrl(url) }
    var showFullScreen by remember { mutableStateOf(false) }
    val kind = mediaKind(type)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isExpanded) Modifier.fillMaxHeight() else Modifier.padding(horizontal = 12.dp))
            .clip(RoundedCornerShape(if (isExpanded) 0.dp else 16.dp))
            .background(if (isExpanded) Color.Black else if (isDark) Color(0xFF1F2937) else Color(0xFFE5E7EB)),
        contentAlignment = Alignment.Center
    ) {
        val link = signedUrl
        when {
            link == null -> CircularProgressIndicator(Modifier.padding(32.dp).size(28.dp))
            kind == "IMAGE" -> NetworkImage(link, isExpanded)
            kind == "VIDEO" -> VideoContent(url, link, isExpanded)
            kind == "AUDIO" -> AudioContent(link)
            else -> Button(
                onClick = {
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                },
                modifier = Modifier.padding(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444)),
                content = downloadButtonContent()
            )
        }
        if (!isExpanded && link != null && (kind == "IMAGE" || kind == "VIDEO")) {
            IconButton(
                onClick = { showFullScreen = true },
                modifier = Modifier.align(Alignment.TopEnd),
                content = fullScreenIconContent()
            )
        }
    }
    if (showFullScreen) {
        Dialog(
            onDismissRequest = { showFullScreen = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                MediaDisplayContainer(url = url, type = type, isDark = isDark, isExpanded = true)
                IconButton(
                    onClick = { showFullScreen = false },
                    modifier = Modifier.align(Alignment.TopEnd),
                    content = closeButtonContent()
                )
            }
        }
    }
}

/** IMAGE, VIDEO, AUDIO or DOCUMENT, read from the stored type as the media card reads it. */
private fun mediaKind(type: String): String {
    val t = type.uppercase(Locale.ROOT)
    return when {
        t.contains("MP3") || t.contains("AUDIO") -> "AUDIO"
        t == "JPG" || t == "JPEG" || t == "PNG" || t.contains("IMAGE") || t.contains("PHOTO") -> "IMAGE"
        t.contains("MP4") || t.contains("VIDEO") -> "VIDEO"
        else -> "DOCUMENT"
    }
}

@Composable
private fun NetworkImage(link: String, isExpanded: Boolean) {
    // null while loading; a failed load ends as an empty Result.
    val image by produceState<Result<ImageBitmap>?>(null, link) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                CloudSyncManager.client.newCall(Request.Builder().url(link).build()).execute().use { response ->
                    val bytes = response.body?.bytes()
                    check(response.isSuccessful && bytes != null) { "HTTP ${response.code}" }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)!!.asImageBitmap()
                }
            }
        }
    }
    val bitmap = image?.getOrNull()
    when {
        image == null -> CircularProgressIndicator(Modifier.padding(32.dp).size(28.dp))
        bitmap == null -> androidx.compose.material3.Icon(
            imageVector = Icons.Default.BrokenImage,
            contentDescription = null,
            modifier = Modifier.padding(32.dp).size(36.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        else -> Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = if (isExpanded) Modifier.fillMaxSize() else Modifier.fillMaxWidth().height(240.dp),
            contentScale = if (isExpanded) ContentScale.Fit else ContentScale.Crop
        )
    }
}

@Composable
private fun VideoContent(rawUrl: String, link: String, isExpanded: Boolean) {
    val context = LocalContext.current
    val exoPlayer = remember(link) {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(VideoCacheManager.getCacheDataSourceFactory(context)))
            .build()
            .apply {
                // The raw URL is the cache key, so a newly signed URL still finds the cached video.
                setMediaItem(MediaItem.Builder().setUri(link).setCustomCacheKey(rawUrl).build())
                prepare()
            }
    }
    DisposableEffect(exoPlayer) { ExoPlayerDisposable(exoPlayer) }
    VideoPlayer(
        exoPlayer = exoPlayer,
        modifier = if (isExpanded) Modifier.fillMaxSize() else Modifier.fillMaxWidth().height(220.dp)
    )
}

@Composable
private fun AudioContent(link: String) {
    val context = LocalContext.current
    val currentUrl by GlobalAudioPlayer.currentUrl.collectAsState()
    val isPlaying by GlobalAudioPlayer.isPlaying.collectAsState()
    val playingThis = isPlaying && currentUrl == link
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        IconButton(onClick = { if (playingThis) GlobalAudioPlayer.pause() else GlobalAudioPlayer.play(context, link) }) {
            androidx.compose.material3.Icon(
                imageVector = if (playingThis) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (playingThis) "Pause" else "Play",
                tint = MaterialTheme.colorScheme.primary
            )
        }
        androidx.compose.material3.Icon(
            imageVector = Icons.Default.GraphicEq,
            contentDescription = null,
            tint = if (playingThis) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
