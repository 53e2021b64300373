/*
 * Looks up one user by email with an exact-match filter and maps the first returned row to a
 * UserEntity, filling absent columns with defaults. The lambda's value becomes the result, so a
 * failed response or an empty array both yield null.
 */
package com.example.util

import com.example.data.local.UserEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * Fetches a single user from Supabase by email.
 * Returns null if the email is blank or no user was found.
 */
suspend fun fetchUserByEmail(email: String, syncCode: String): UserEntity? = withContext(Dispatchers.IO) {
    if (email.isBlank()) return@withContext null

    val normalizedEmail = email.trim().lowercase()
    val encodedEmail = CloudSyncManager.encodeUrl(normalizedEmail)
    val usersUrl = "${CloudSyncManager.SUPABASE_URL}/users?email=eq.$encodedEmail"

    CloudSyncManager.executeRequestWithAuthRetry(usersUrl, "GET") { response ->
        if (response.isSuccessful) {
            val responseBodyStr = response.body?.string() ?: "[]"
            val jsonArray = JSONArray(responseBodyStr)
            if (jsonArray.length() > 0) {
                val u = jsonArray.getJSONObject(0)
                // Only the first row is used if several match.
                UserEntity(
                    email = u.getString("email"),
                    displayName = u.optString("display_name", ""),
                    profilePhotoUrl = u.optString("profile_photo_url", ""),
                    isVerified = u.optBoolean("is_verified", false),
                    workspaceSyncCode = u.optString("workspace_code", syncCode),
                    role = Roles.normalize(u.optString("role", "TEAM")),
                    isBlocked = u.optBoolean("is_blocked", false)
                )
            } else null
        } else null
    }
}
