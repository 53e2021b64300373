package com.example.ui

import com.example.data.local.ClientEntity
import com.example.util.CloudSyncManager
import com.example.util.fetchClientByCode

/**
 * Resolves a typed customer entry code: asks the cloud workspace for the client first and
 * stores a found record locally; otherwise falls back to the local repository. On success
 * the client session is opened, otherwise [onError] receives an invalid-code message.
 */
suspend fun MainViewModel.performClientLogin(
    clientCode: String,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    val code = clientCode.trim()
    var client: ClientEntity? = null
    // Cloud record takes precedence; the local repository is consulted only when the cloud returns
    // nothing.
    val cloudClient = CloudSyncManager.fetchClientByCode(code)
    if (cloudClient != null) {
        client = cloudClient
        // Caches the cloud record locally before opening the session.
        repository.insertClient(cloudClient)
    } else {
        client = repository.getClientByCode(code)
    }
    if (client != null) {
        _currentClientSession.value = client
        _currentScreen.value = "client_home"
        try {
            prefs.edit()
                .putString("client_code", client.clientCode)
                .putString("client_name", client.clientName)
                .putString("client_workspace", client.workspaceSyncCode)
                .apply()
        } catch (e: Exception) {
            // A preferences failure is only logged; the session is already open and login still
            // succeeds.
            e.printStackTrace()
        }
        triggerWorkspaceSync()
        onSuccess()
    } else {
        onError("کد مشتری نامعتبر است.")
    }
}
