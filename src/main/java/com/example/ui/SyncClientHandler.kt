/*
 * Adds the client code to the caller's set, then inserts the client through the repository.
 */
package com.example.ui

import com.example.data.local.ClientEntity

suspend fun MainViewModel.syncClient(client: ClientEntity, fetchedClientCodes: MutableSet<String>) {
    fetchedClientCodes.add(client.clientCode)
    repository.insertClient(client)
}
