/*
 * Runs ensureUserExists for the sender's email before storing a synced text message.
 */
package com.example.ui

import com.example.data.local.TextMessageEntity

suspend fun MainViewModel.insertSyncedTextMessage(textMessage: TextMessageEntity) {
        ensureUserExists(textMessage.senderEmail)
        repository.insertTextMessage(textMessage)
    }
