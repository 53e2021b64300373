/*
 * Returns ADMIN and ALERT broadcasts plus notifications whose type targets this client after a
 * colon.
 */
package com.example.ui

import com.example.data.local.AppNotificationEntity
import com.example.data.local.ClientEntity
import com.example.data.local.UserEntity
import com.example.util.Roles

fun clientVisibleNotifications(
    notifs: List<AppNotificationEntity>,
    session: ClientEntity?,
    user: UserEntity?
): List<AppNotificationEntity> {
    val code = session?.clientCode ?: if (Roles.normalize(user?.role) == "CLIENT") (user?.email.orEmpty()) else ""
    // A blank code returns nothing, broadcasts included.
    return if (code.isBlank()) emptyList() else notifs.filter { notif ->
        val typePrefix = notif.type.substringBefore(":")
        // Type "X:c1" targets "c1"; without a colon the target is empty and cannot match.
        val targetCode = notif.type.substringAfter(":", "")
        typePrefix == "ADMIN" || typePrefix == "ALERT" || targetCode == code
    }
}
