/*
 * Calls the rotate_client_code RPC to replace an old client code with a new one. The result is a
 * success flag plus either the resulting code or a reason string. Failures become
 * "not_configured", "network_error" or the server's own reason.
 */
package com.example.util

import org.json.JSONObject

internal suspend fun CloudSyncManager.rotateClientCodeRequest(oldCode: String, newCode: String): Pair<Boolean, String> {
        if (!CloudSyncManager.isSupabaseConfigured()) return Pair(false, "not_configured")
        val url = "${CloudSyncManager.BASE_STORAGE_URL}/rest/v1/rpc/rotate_client_code"
        val json = "{\"p_old_code\": \"${CloudSyncManager.escapeJson(oldCode)}\", \"p_new_code\": \"${CloudSyncManager.escapeJson(newCode)}\"}"
        return try {
            // A non-success response yields null and an empty body yields "", so both fall into
            // the network_error branch below.
            val responseStr = executeRequestWithAuthRetry(url, method = "POST", jsonBody = json, block = { if (it.isSuccessful) it.body?.string() ?: "" else null })
            if (responseStr.isNullOrBlank()) {
                Pair(false, "network_error")
            } else {
                // Malformed JSON throws here and is caught below as network_error.
                val resObj = JSONObject(responseStr)
                if (resObj.optBoolean("ok", false)) {
                    // If the server omits new_code, the requested newCode is returned instead.
                    Pair(true, resObj.optString("new_code", newCode))
                } else {
                    Pair(false, resObj.optString("reason", "unknown"))
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("CloudSyncManager", "rotateClientCode failed", e)
            Pair(false, "network_error")
        }
    }
