/*
 * Loads the members of one workspace from the Supabase users table on the IO dispatcher, maps each
 * JSON row to a UserEntity, and returns them sorted by display name, or an empty list when the
 * request cannot run or fails.
 */
package com.example.util

import com.example.data.local.UserEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun CloudSyncManager.fetchWorkspaceMembers(workspaceCode: String): List<UserEntity> =
    withContext(Dispatchers.IO) {
        if (!isSupabaseConfigured() || workspaceCode.isBlank()) return@withContext emptyList()

        // The code is trimmed and lowercased before URL encoding, so " Acme " and "acme" produce
        // the same eq filter.
        val path = "/users?workspace_code=eq.${encodeUrl(workspaceCode.trim().lowercase())}&select=*"
        val url = SUPABASE_URL + path

        executeRequestWithAuthRetry(url, "GET") { response ->
            if (!response.isSuccessful) {
                // A null from this block reaches the elvis below, so a failed response yields an
                // empty list.
                return@executeRequestWithAuthRetry null
            }

            // A missing body is parsed as an empty JSON array.
            val bodyStr = response.body?.string() ?: "[]"
            val array = JSONArray(bodyStr)
            val list = mutableListOf<UserEntity>()

            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // Absent fields take defaults: display name falls back to email, and role defaults
                // to TEAM before Roles.normalize.
                list.add(
                    UserEntity(
                        email = obj.optString("email", ""),
                        displayName = obj.optString("display_name", obj.optString("email", "")),
                        profilePhotoUrl = obj.optString("profile_photo_url", ""),
                        isVerified = obj.optBoolean("is_verified", false),
                        workspaceSyncCode = obj.optString("workspace_code", ""),
                        role = Roles.normalize(obj.optString("role", "TEAM")),
                        isBlocked = obj.optBoolean("is_blocked", false)
                    )
                )
            }
            // Lowercasing makes the sort case-insensitive.
            list.sortedBy { it.displayName.lowercase() }
        } ?: emptyList()
    }
