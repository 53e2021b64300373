/*
 * Runs one HTTP call on the IO dispatcher, retries once after a token refresh when an
 * authenticated request gets 401, and passes the final response to block; an exception or a failed
 * refresh yields null.
 */
package com.example.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response

suspend fun <T> CloudSyncManager.executeRequestWithAuthRetry(
    url: String,
    method: String = "GET",
    jsonBody: String? = null,
    useAuth: Boolean = true,
    block: (Response) -> T?
): T? = withContext(Dispatchers.IO) {
    try {
        if (useAuth) {
            CloudSyncManager.ensureFreshToken()
        }
        // Read before sending so the refresh is tied to the token this request actually carried.
        val requestToken = CloudSyncManager.currentAccessToken
        
        // Initial build
        val requestBuilder = buildRequest(url, method, jsonBody, useAuth)
        
        var response = client.newCall(requestBuilder.build()).execute()
        
        // Handle auth retry on 401
        if (useAuth && response.code == 401 && !CloudSyncManager.currentRefreshToken.isNullOrBlank()) {
            // The 401 response is closed before the retry so its connection is released.
            response.close()
            Log.w("CloudSyncManager", "Received 401 Unauthorized for $url. Attempting to refresh access token...")
            val refreshSuccess = CloudSyncManager.refreshAccessTokenFor(requestToken)
            if (refreshSuccess) {
                // Token refreshed successfully, retry with updated token
                val retryRequestBuilder = buildRequest(url, method, jsonBody, useAuth)
                response = client.newCall(retryRequestBuilder.build()).execute()
            } else {
                // There is only one retry, so a second 401 is passed to block as is.
                return@withContext null
            }
        }
        
        // The use call closes the response after block, even if block throws.
        response.use { block(it) }
    } catch (e: Exception) {
        Log.e("CloudSyncManager", "Request failed for $url ($method)", e)
        null
    }
}
