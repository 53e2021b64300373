/*
 * Wraps an in-memory byte array as an OkHttp request body that writes itself to the sink in
 * 2048-byte chunks. Before each chunk it runs the cancel check, and after each chunk it reports
 * the fraction sent so far.
 */
package com.example.util

import java.io.ByteArrayInputStream
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class ProgressRequestBody(
    private val contentType: MediaType?,
    private val bytes: ByteArray,
    private val isCanceled: () -> Boolean = { false },
    private val onProgress: (Float) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = contentType

    override fun contentLength(): Long = bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        val fileLength = contentLength()
        var uploaded = 0L
        val bufferSize = 2048
        val inputStream = ByteArrayInputStream(bytes)
        val buffer = ByteArray(bufferSize)

        try {
            var readLength = inputStream.read(buffer)
            while (readLength != -1) {
                // The check runs before every chunk, so a cancel stops writeTo at the next chunk
                // boundary by throwing IOException.
                if (isCanceled()) {
                    throw IOException("Upload canceled by user")
                }
                sink.write(buffer, 0, readLength)
                uploaded += readLength.toLong()
                // The fraction runs from 0 to 1; for example, 4096 of 10000 bytes gives 0.4096. An
                // empty array never enters the loop, so no progress is reported.
                val progress = if (fileLength > 0L) uploaded.toFloat() / fileLength.toFloat() else 0f
                onProgress(progress)
                readLength = inputStream.read(buffer)
            }
        } finally {
            inputStream.close()
        }
    }
}
