/*
 * Keeps only media whose clientTag equals the viewer's client code.
 */
package com.example.ui

import com.example.data.local.ClientEntity
import com.example.data.local.MediaEntity
import com.example.data.local.UserEntity
import com.example.util.Roles

fun clientVisibleMedia(
    mediaList: List<MediaEntity>,
    session: ClientEntity?,
    user: UserEntity?
): List<MediaEntity> {
    // Session code first, else a CLIENT user's email; otherwise empty, matching only items with an
    // empty clientTag.
    val code = session?.clientCode ?: if (Roles.normalize(user?.role) == "CLIENT") (user?.email.orEmpty()) else ""
    return mediaList.filter { it.clientTag == code }
}
