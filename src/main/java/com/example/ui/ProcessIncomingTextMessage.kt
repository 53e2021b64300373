/*
 * Stores an incoming text message, then decides whether to raise a system notification. A
 * notification needs a signed-in user, a sender other than that user, and a timestamp not before
 * viewModelStartTime. The message must also reach the user through a group they belong to, direct
 * addressing, or broadcast. It is then suppressed when the app is foregrounded on the home
 * screen's tab 2 with the matching chat open.
 */
package com.example.ui

import com.example.data.local.TextMessageEntity

suspend fun MainViewModel.processIncomingTextMessage(textMessage: TextMessageEntity) {
    ensureUserExists(textMessage.senderEmail)

    repository.insertTextMessage(textMessage)

    // The message is saved before any check, so messages that raise no notification are still
    // stored.
    val currentUser = _currentUser.value
    if (currentUser != null && 
        textMessage.senderEmail != currentUser.email && 
        textMessage.timestamp >= viewModelStartTime) {
        
        var isEligibleForNotification = false
        
        if (textMessage.groupId != null) {
            val members = repository.getGroupMemberEmails(textMessage.groupId)
            if (members.contains(currentUser.email)) {
                isEligibleForNotification = true
            }
        } else {
            // A receiver of "All", or a null receiver with no group, counts as a broadcast and
            // qualifies.
            if (textMessage.receiverEmail == currentUser.email) {
                isEligibleForNotification = true
            } else if (textMessage.receiverEmail == "All" || (textMessage.receiverEmail == null && textMessage.groupId == null)) {
                isEligibleForNotification = true
            }
        }

        if (isEligibleForNotification) {
            var isCurrentlyViewing = false
            if (_isAppInForeground.value && 
                _currentScreen.value == "home" && 
                _currentTab.value == 2) {
                if (textMessage.groupId != null) {
                    if (_activeGroupChatId.value == textMessage.groupId) {
                        isCurrentlyViewing = true
                    }
                } else {
                    // A null receiver is treated as "All", consistent with the broadcast rule
                    // above.
                    val chatReceiver = textMessage.receiverEmail ?: "All"
                    if (chatReceiver == "All") {
                        if (_activeGroupChatId.value == null && _activeChatReceiver.value == "All") {
                            isCurrentlyViewing = true
                        }
                    } else {
                        // Either participant matching the open chat counts, so an open
                        // conversation with the sender hides the notification.
                        if (_activeGroupChatId.value == null && 
                            (_activeChatReceiver.value == textMessage.senderEmail || _activeChatReceiver.value == textMessage.receiverEmail)) {
                            isCurrentlyViewing = true
                        }
                    }
                }
            }

            if (!isCurrentlyViewing) {
                val senderUser = repository.getUserByEmail(textMessage.senderEmail)
                // Falls back to the raw email when no stored user or display name is found.
                val senderName = senderUser?.displayName ?: textMessage.senderEmail
                
                val senderLabel = if (appLanguage.value == "FA") {
                    "پیام جدید از $senderName"
                } else {
                    "New message from $senderName"
                }
                
                sendSystemNotification(senderLabel, textMessage.messageText)
            }
        }
    }
}
