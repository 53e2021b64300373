/*
 * Uploads the content behind a Uri to the media storage bucket and returns its public URL, or null
 * on failure. The file is read fully into memory and stored under a timestamped path. A
 * ProgressRequestBody reports progress and stops writing on cancellation.
 */
package com.example.util

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request

internal suspend fun CoroutineScope.uploadFileToSupabase(context: Context, uri: Uri, fileName: String, workspaceCode: String, onProgress: (Float) -> Unit): String? {
    return try {
        val contentResolver = context.contentResolver
        val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
        
        // If the resolver cannot open the Uri, the function returns null rather than throwing.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        val sanitizedFileName = fileName.replace(" ", "_")
        // For example, workspace "abc" and file "my photo.jpg" give "abc/<millis>_my_photo.jpg".
        val path = if (workspaceCode.isNotBlank()) {
            "$workspaceCode/${System.currentTimeMillis()}_$sanitizedFileName"
        } else {
            "${System.currentTimeMillis()}_$sanitizedFileName"
        }
        
        val uploadUrl = "${CloudSyncManager.BASE_STORAGE_URL}/storage/v1/object/media/$path"
        
        // The body stops writing once this coroutine is no longer active
        val requestBody = ProgressRequestBody(mimeType.toMediaType(), bytes, { !isActive }) { progress ->
            onProgress(progress)
        }
        
        val request = Request.Builder()
            .url(uploadUrl)
            .addHeader("apikey", CloudSyncManager.SUPABASE_KEY)
            .addHeader("Authorization", "Bearer ${CloudSyncManager.currentAccessToken ?: CloudSyncManager.SUPABASE_KEY}")
            .addHeader("Content-Type", mimeType)
            .post(requestBody)
            .build()
            
        // execute blocks the calling thread, and use closes the response on both branches.
        CloudSyncManager.client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                "${CloudSyncManager.BASE_STORAGE_URL}/storage/v1/object/public/media/$path"
            } else {
                val code = response.code
                val bodyStr = response.body?.string()
                Log.e("CloudSyncManager", "uploadFileToSupabase failed with code $code: $bodyStr")
                // The error body is also handed to the plan-refusal check.
                CloudSyncManager.notePlanRefusal(bodyStr)
                null
            }
        }
    } catch (e: Exception) {
        // If the coroutine was cancelled, this rethrows the cancellation, so only other errors
        // turn into a logged null.
        ensureActive()
        Log.e("CloudSyncManager", "uploadFileToSupabase error", e)
        null
    }
}
