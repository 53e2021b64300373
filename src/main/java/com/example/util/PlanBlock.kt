package com.example.util

/** Why a write is being blocked — maps 1:1 to server error codes. */
enum class PlanBlock {
    READONLY,     // PLAN_READONLY
    LOCKED,       // PLAN_LOCKED
    MEMBERS,      // PLAN_LIMIT_MEMBERS
    CLIENTS,      // PLAN_LIMIT_CLIENTS
    STORAGE;      // PLAN_LIMIT_STORAGE

    companion object {
        /**
         * Null or any unknown code gives null instead of throwing as valueOf would; matching is
         * case-sensitive.
         */
        fun fromServer(code: String?): PlanBlock? = when (code) {
            "PLAN_READONLY" -> READONLY
            "PLAN_LOCKED" -> LOCKED
            "PLAN_LIMIT_MEMBERS" -> MEMBERS
            "PLAN_LIMIT_CLIENTS" -> CLIENTS
            "PLAN_LIMIT_STORAGE" -> STORAGE
            else -> null
        }
    }
}
