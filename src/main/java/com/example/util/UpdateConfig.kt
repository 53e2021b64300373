package com.example.util

/**
 * Configuration for the self-update system.
 */
object UpdateConfig {

    /** Base URL of the update manifest location. */
    const val MANIFEST_URL = "https://updates.example/app-update/"

    /** Placeholder host name. */
    const val PLACEHOLDER_HOST = "YOUR-DOMAIN.com"
}
