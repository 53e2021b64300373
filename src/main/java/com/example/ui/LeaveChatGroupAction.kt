/*
 * Pushes an updated meta chat to CloudSyncManager under the user's workspace sync code and returns
 * pushChat's Boolean result, without changing anything locally.
 */
package com.example.ui

import com.example.data.local.ChatMessageEntity
import com.example.data.local.UserEntity
import com.example.util.CloudSyncManager
import com.example.util.pushChat

internal class LeaveChatGroupAction(
    private val viewModel: MainViewModel,
    private val user: UserEntity,
    private val updatedMetaChat: ChatMessageEntity
) {
    suspend operator fun invoke(): Boolean {
        return CloudSyncManager.pushChat(
            user.workspaceSyncCode,
            updatedMetaChat
        )
    }
}
