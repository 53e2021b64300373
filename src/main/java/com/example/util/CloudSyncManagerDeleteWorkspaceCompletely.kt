package com.example.util

import android.util.Log
import java.util.Locale

internal suspend fun CloudSyncManager.deleteWorkspaceCompletely(workspaceCode: String): Boolean {
    // Locale.ROOT keeps lowercasing independent of the device language.
    val code = workspaceCode.trim().lowercase(Locale.ROOT)
    if (code.isBlank()) return false
    if (!isSupabaseConfigured()) return false
    if (!isAppOwner()) {
        Log.w("CloudSyncManager", "deleteWorkspaceCompletely refused: caller is not the app owner")
        return false
    }
    val encoded = encodeUrl(code)

    // One scoped DELETE per workspace-owned table. Every statement is filtered to this
    // workspace_code only.
    val scopedTables = listOf(
        "message_reactions", "polls", "media_files", "notifications", "tasks", "clients",
        "workspace_invites"
    )
    // A failed table is logged and skipped; later tables are still attempted.
    var fullyClean = true
    for (table in scopedTables) {
        // A null result or unsuccessful response counts as not cleaned.
        val cleaned = executeRequestWithAuthRetry("$SUPABASE_URL/$table?workspace_code=eq.$encoded", "DELETE") {
            it.isSuccessful
        } == true
        if (!cleaned) {
            fullyClean = false
            Log.w("CloudSyncManager", "deleteWorkspaceCompletely: could not clear $table for $code")
        }
    }

    // The members must go with the workspace. Only attempt the workspace rows once they are gone.
    val membersCleared = executeRequestWithAuthRetry(
        "$SUPABASE_URL/users?workspace_code=eq.$encoded", "DELETE"
    ) { it.isSuccessful } == true
    // Stopping here leaves the plan and workspace rows in place.
    if (!membersCleared) {
        Log.e("CloudSyncManager", "deleteWorkspaceCompletely: could not remove members of $code")
        return false
    }

    // Finally remove the plan row and the workspace row itself, each by its own key column.
    listOf("workspace_plans" to "workspace_code", "workspaces" to "code").forEach { (table, column) ->
        val deleted = executeRequestWithAuthRetry(
            "$SUPABASE_URL/$table?$column=eq.$encoded", "DELETE"
        ) { it.isSuccessful } == true
        if (!deleted) {
            fullyClean = false
            Log.w("CloudSyncManager", "deleteWorkspaceCompletely: could not clear $table for $code")
        }
    }

    // True only when every DELETE succeeded; false may follow partial deletion.
    return fullyClean
}
