/*
 * Posts a client record to the clients endpoint, using the sync code as its workspace, and returns
 * true only on a successful response.
 */
package com.example.util

import com.example.data.local.ClientEntity

suspend fun CloudSyncManager.pushClient(syncCode: String, clientEntity: ClientEntity): Boolean {
    if (syncCode.isBlank()) return false
    val url = "$SUPABASE_URL/clients"
    val bodyJson = """
            {
                "client_code": "${escapeJson(clientEntity.clientCode)}",
                "client_name": "${escapeJson(clientEntity.clientName)}",
                "workspace_code": "${escapeJson(syncCode)}",
                "is_blocked": ${clientEntity.isBlocked}
            }
        """.trimIndent()
    return executeRequestWithAuthRetry(url, "POST", bodyJson) { response ->
        if (!response.isSuccessful) notePlanRefusal(response.body?.string())
        response.isSuccessful
    } ?: false
}
