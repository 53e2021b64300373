package com.example.util

/**
 * Hard-deletes a chat row from the server.
 *
 * No-op when the sync code or chat id is blank.
 */
internal suspend fun CloudSyncManager.deleteChat(syncCode: String, chatId: String) {
    // Blank ids return early, so no DELETE goes out with an empty filter.
    if (syncCode.isBlank() || chatId.isBlank()) return
    val encodedId = encodeUrl(chatId.trim())
    val url = "$SUPABASE_URL/chats?id=eq.$encodedId"
    // The response is ignored, so failures never reach the caller.
    executeRequestWithAuthRetry(url, "DELETE") { }
}
