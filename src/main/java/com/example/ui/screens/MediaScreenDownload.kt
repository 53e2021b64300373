/*
 * Queues one file download through Android's DownloadManager for a signed URL, saving it in the
 * public Downloads folder under a cleaned-up version of the title. The extension comes from the
 * media type, or else from the URL's last path segment. A toast reports success or the caught
 * exception, in Persian when appLanguage is "FA" and in English otherwise.
 */
package com.example.ui.screens

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast

internal fun startMediaDownload(
    context: Context,
    signedUrl: String,
    type: String,
    title: String,
    appLanguage: String
) {
    try {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(signedUrl)

        // The type is matched case-insensitively, so "video" gives "mp4"; for "DOC" with a path
        // ending "report.pdf" the text after the last dot gives "pdf", and a segment without a dot
        // falls back to "bin".
        val extension = when (type.uppercase()) {
            "IMAGE", "JPG" -> "jpg"
            "VIDEO", "MP4" -> "mp4"
            "AUDIO", "MP3" -> "mp3"
            else -> {
                val lastSegment = uri.lastPathSegment
                if (lastSegment != null && lastSegment.contains(".")) {
                    lastSegment.substringAfterLast(".")
                } else {
                    "bin"
                }
            }
        }
        // Keep only letters, digits, underscores, whitespace and Arabic-script characters
        val fileTitle = title.replace(Regex("[^a-zA-Z0-9_\\s\\u0600-\\u06FF]"), "").trim().ifBlank { "media_file" }
        // For example, a title "My Clip!" of type "VIDEO" becomes "My Clip.mp4"; a title whose
        // characters are all stripped becomes "media_file.mp4".
        val fileName = "$fileTitle.$extension"

        val request = DownloadManager.Request(uri).apply {
            setTitle(title)
            // Only the exact value "FA" selects Persian; any other value, including "fa", selects
            // English.
            setDescription(
                if (appLanguage == "FA") "در حال دانلود فایل رسانه..."
                else "Downloading media file..."
            )
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        }

        dm.enqueue(request)

        Toast.makeText(
            context,
            if (appLanguage == "FA")
                "دانلود آغاز شد. برای مشاهده وضعیت، نوار اعلان\u200Cها را بررسی کنید."
            else "Download started. Check notifications for status.",
            Toast.LENGTH_SHORT
        ).show()
    } catch (e: Exception) {
        // Any exception thrown while getting the service, building the request or enqueuing ends
        // up here and is shown in a longer toast.
        Toast.makeText(
            context,
            if (appLanguage == "FA") "خطا در شروع دانلود: ${e.localizedMessage}"
            else "Error starting download: ${e.localizedMessage}",
            Toast.LENGTH_LONG
        ).show()
    }
}
