package com.example.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Resolve a signed, short-lived URL for a media object.
 *
 *   1. blank                                   -> returns input unchanged
 *   2. already-signed URL (has /object/sign/)  -> returns input unchanged
 *   3. input with a bucket path                -> signed version
 *   4. anything we can't parse                 -> returns input unchanged
 *
 * SAFE FALLBACK: If signing fails, return the original URL.
 */
suspend fun CloudSyncManager.getSignedMediaUrl(rawUrl: String, expiresInSeconds: Int = 3600): String =
    withContext(Dispatchers.IO) {
        if (rawUrl.isBlank()) return@withContext rawUrl
        // Already-signed URLs are neither re-signed nor cached.
        if (rawUrl.contains("/object/sign/")) return@withContext rawUrl

        // 1) Signed-URL cache.
        val now = System.currentTimeMillis()

        // Entries are keyed by the raw URL and hold a (signedUrl, expiryMillis) pair. Expired
        // entries are skipped but left in the map.
        val cached = signedUrlCache[rawUrl]
        if (cached != null && cached.second > now) return@withContext cached.first

        val bucketPath = extractBucketPath(rawUrl)
        if (bucketPath.isBlank()) return@withContext rawUrl

        // 2) Portal clients without an access token sign through signForPortal.
        val portalCode = portalClientCodeProvider?.invoke()
        // This branch runs only without an access token. A signed-in user with a portal code still
        // takes the regular route below.
        if (currentAccessToken.isNullOrBlank() && !portalCode.isNullOrBlank()) {
            val portalSigned = signForPortal(portalCode, bucketPath)
            if (portalSigned != null) {
                // Cached for 50 minutes.
                signedUrlCache[rawUrl] = portalSigned to (now + 50 * 60 * 1000L)
                return@withContext portalSigned
            }
            // Portal signing failed: fall back to the raw URL.
            return@withContext rawUrl
        }

        try {
            val urlObj = "${BASE_STORAGE_URL}/storage/v1/object/sign/media/$bucketPath"
            val bodyJson = "{\"expiresIn\": $expiresInSeconds}"

            val request = Request.Builder()
                .url(urlObj)
                .addHeader("apikey", SUPABASE_KEY)
                .addHeader("Authorization", "Bearer ${currentAccessToken ?: SUPABASE_KEY}")
                .addHeader("Content-Type", "application/json")
                .post(bodyJson.toRequestBody("application/json".toMediaType()))
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use rawUrl // SAFE FALLBACK

                val respBody = response.body?.string() ?: return@use rawUrl // SAFE FALLBACK
                val json = JSONObject(respBody)

                val signedPath = json.optString("signedURL")
                if (signedPath.isNotBlank()) {
                    // signedURL comes back relative to /storage/v1, so it is joined onto that
                    // prefix.
                    val signedUrl = "${BASE_STORAGE_URL}/storage/v1${signedPath}"
                    // Cache for a minute less than the real expiry (at least 30 s).
                    val ttlMs = (expiresInSeconds - 60).coerceAtLeast(30) * 1_000L
                    signedUrlCache[rawUrl] = signedUrl to (now + ttlMs)
                    return@use signedUrl
                } else {
                    rawUrl // SAFE FALLBACK
                }
            }
        } catch (e: Exception) {
            // Parse errors land here too. Failures are never cached, so the next call tries again.
            Log.e("CloudSyncManager", "getSignedMediaUrl failed, falling back to raw url", e)
            rawUrl
        }
    }
