package com.example.util

/**
 * Single source of truth for the three app roles and the one hardcoded
 * super-admin account.
 */
object Roles {
    const val CLIENT = "CLIENT"
    const val TEAM = "TEAM"
    const val ADMIN = "ADMIN"

    /** Primary super admin account. */
    const val SUPER_ADMIN_EMAIL = "superadmin@mail.example"

    /**
     * SUPER_ADMIN_EMAIL is lowercase, so a padded or mixed-case address still matches.
     */
    fun isSuperAdmin(email: String?): Boolean =
        !email.isNullOrBlank() && email.trim().lowercase() == SUPER_ADMIN_EMAIL

    /** Normalize anything stored (including legacy "MEMBER"/"GUEST") to a role. */
    fun normalize(raw: String?): String = when (raw?.trim()?.uppercase()) {
        CLIENT -> CLIENT
        ADMIN -> ADMIN
        // Null, blank and any unknown value all become TEAM. Only exact CLIENT or ADMIN keep
        // elevated roles.
        TEAM, "MEMBER", "TEAM_MEMBER", "GUEST", "" -> TEAM
        else -> TEAM
    }

    fun label(raw: String?, language: String): String {
        // Only "FA" gives Persian labels. Any other language code falls back to English.
        val fa = language == "FA"
        return when (normalize(raw)) {
            ADMIN -> if (fa) "سرپرست" else "Admin"
            CLIENT -> if (fa) "مشتری" else "Client"
            else -> if (fa) "تیم" else "Team"
        }
    }

    fun isAdmin(raw: String?): Boolean = normalize(raw) == ADMIN
}
