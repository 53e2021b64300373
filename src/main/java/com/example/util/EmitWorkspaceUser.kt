/*
 * Turns one user JSON object into a UserEntity and hands it to the suspend callback.
 */
package com.example.util

import com.example.data.local.UserEntity
import org.json.JSONObject

internal suspend fun emitWorkspaceUser(
    onUserFetched: suspend (UserEntity) -> Unit,
    obj: JSONObject,
    syncCode: String
) {
    // getString throws when email is absent, so such a record never reaches the callback; an
    // absent workspace_code falls back to the caller's syncCode.
    onUserFetched(
        UserEntity(
            email = obj.getString("email"),
            displayName = obj.optString("display_name", ""),
            profilePhotoUrl = obj.optString("profile_photo_url", ""),
            isVerified = obj.optBoolean("is_verified", false),
            workspaceSyncCode = obj.optString("workspace_code", syncCode),
            role = Roles.normalize(obj.optString("role", "TEAM")),
            isBlocked = obj.optBoolean("is_blocked", false)
        )
    )
}
