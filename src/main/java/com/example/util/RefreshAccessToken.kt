/*
 * Exchanges the stored refresh token for a new access token by posting to the auth token endpoint,
 * and saves the new pair on success. It builds the request with forceAuth=false and calls the
 * client directly. It returns false on a missing token, a failed response or an exception.
 */
package com.example.util

import android.util.Log

suspend fun CloudSyncManager.performRefresh(): Boolean {
    if (!isSupabaseConfigured()) return false
    val refToken = currentRefreshToken
    if (refToken.isNullOrBlank()) return false

    val url = "$BASE_STORAGE_URL/auth/v1/token?grant_type=refresh_token"
    val bodyJson = """{"refresh_token": "${escapeJson(refToken)}"}"""

    val request = buildRequest(url, "POST", bodyJson, forceAuth = false).build()
    return try {
        client.newCall(request).execute().use { response ->
            val respBodyStr = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val json = org.json.JSONObject(respBodyStr)
                val newToken = json.optString("access_token", "")
                val newRefreshToken = json.optString("refresh_token", "")
                if (newToken.isNotEmpty()) {
                    // If the reply omits a refresh token, the current one is kept.
                    saveTokens(newToken, newRefreshToken.ifEmpty { refToken })
                    Log.d("CloudSyncManager", "Access token refreshed successfully")
                    true
                } else {
                    false
                }
            } else {
                Log.e("CloudSyncManager", "Failed to refresh token: code=${response.code}")
                // A client error here means the refresh token was rejected
                if (response.code in 400..403) {
                    markSessionExpired()
                }
                false
            }
        }
    } catch (e: Exception) {
        Log.e("CloudSyncManager", "refreshAccessToken error", e)
        false
    }
}
