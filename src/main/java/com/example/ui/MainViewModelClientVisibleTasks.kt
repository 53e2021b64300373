/*
 * Keeps only tasks whose clientTag equals the viewer's client code.
 */
package com.example.ui

import com.example.data.local.ClientEntity
import com.example.data.local.TaskEntity
import com.example.data.local.UserEntity
import com.example.util.Roles

fun clientVisibleTasks(
    tasks: List<TaskEntity>,
    session: ClientEntity?,
    user: UserEntity?
): List<TaskEntity> {
    // Without a session or CLIENT role, only tasks with an empty clientTag pass.
    val code = session?.clientCode ?: if (Roles.normalize(user?.role) == "CLIENT") (user?.email.orEmpty()) else ""
    return tasks.filter { it.clientTag == code }
}
