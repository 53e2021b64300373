package com.example.util

/**
 * Compile-time build flavor flags.
 */
object BuildFlavorConfig {
    /**
     * Being const, this is inlined at each use, so callers must be recompiled to see a change.
     */
    const val ALLOW_CUSTOM_PROJECT: Boolean = false
}
