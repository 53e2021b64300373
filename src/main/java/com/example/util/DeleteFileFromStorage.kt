/*
 * Deletes an object from the media storage bucket by mapping its file URL to a bucket path and
 * sending an authenticated DELETE; non-2xx responses and exceptions are only logged, so callers
 * get no result.
 */
package com.example.util

import android.util.Log
import okhttp3.Request

// --- HELPER TO DELETE FILE FROM STORAGE ---
internal suspend fun CloudSyncManager.deleteFileFromStorage(fileUrl: String) {
    if (fileUrl.isBlank()) return
    try {
        val relativePath = extractBucketPath(fileUrl)
        val url = "$BASE_STORAGE_URL/storage/v1/object/media/$relativePath"
        // Without a session access token, the project key doubles as the bearer token.
        val authValue = currentAccessToken ?: SUPABASE_KEY
        val request = Request.Builder()
            .url(url)
            .addHeader("apikey", SUPABASE_KEY)
            .addHeader("Authorization", "Bearer $authValue")
            .delete()
            .build()

        // execute blocks the calling thread; use closes the response afterwards.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.e("CloudSyncManager", "deleteFileFromStorage failed with code ${response.code}")
            }
        }
    } catch (e: Exception) {
        Log.e("CloudSyncManager", "deleteFileFromStorage error", e)
    }
}
