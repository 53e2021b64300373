/*
 * Turns one JSON object into a client entity for the given workspace and passes it to the
 * callback.
 */
package com.example.util

import com.example.data.local.ClientEntity
import org.json.JSONObject

suspend fun fetchClientStep(
    onClientFetched: suspend (ClientEntity) -> Unit,
    obj: JSONObject,
    syncCode: String
) {
    // A missing code or name throws. A missing is_blocked means not blocked.
    onClientFetched(
        ClientEntity(
            clientCode = obj.getString("client_code"),
            clientName = obj.getString("client_name"),
            workspaceSyncCode = syncCode,
            isBlocked = obj.optBoolean("is_blocked", false)
        )
    )
}
