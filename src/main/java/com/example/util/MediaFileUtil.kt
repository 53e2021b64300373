package com.example.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.util.Locale

/**
 * The file types the media tab accepts (png, jpg, jpeg, pdf, mp4, mp3) and the media type each is
 * stored under: IMAGE, PDF, VIDEO or AUDIO.
 */
object MediaFileUtil {
    val ALLOWED_MIME_TYPES = arrayOf("image/png", "image/jpeg", "application/pdf", "video/mp4", "audio/mpeg")

    private val EXTENSION_MIME_TYPES = mapOf(
        "png" to "image/png",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "pdf" to "application/pdf",
        "mp4" to "video/mp4",
        "mp3" to "audio/mpeg"
    )

    /**
     * (true, media type) for an allowed file, else (false, ""). The MIME type the provider reports
     * decides; without one, the file name's extension does.
     */
    fun validateAndGetFileType(context: Context, uri: Uri): Pair<Boolean, String> {
        val mime = context.contentResolver.getType(uri)
            ?: EXTENSION_MIME_TYPES[getFileName(context, uri).substringAfterLast('.', "").lowercase(Locale.ROOT)]
        val type = when (mime) {
            "image/png", "image/jpeg" -> "IMAGE"
            "application/pdf" -> "PDF"
            "video/mp4" -> "VIDEO"
            "audio/mpeg" -> "AUDIO"
            else -> return false to ""
        }
        return true to type
    }

    /** The name the provider shows for [uri], else its last path segment. */
    fun getFileName(context: Context, uri: Uri): String {
        val shown = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull()
        return shown?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    }
}
