package com.example.util

import android.net.Uri

/**
 * Distribution-store switch. The build targets exactly one of
 * [MYKET], [BAZAAR] or [SITE].
 */
object StoreConfig {
    const val BAZAAR = "bazaar"
    const val BAZAAR_PACKAGE = "com.farsitel.bazaar"
    const val MYKET = "myket"
    const val MYKET_PACKAGE = "ir.mservices.market"
    const val SITE = "site"

    /**
     * Fixed to BAZAAR, so canPurchase is true and hasInAppUpdater is false.
     */
    val store: String
        get() = BAZAAR

    /** True when this build can take payments through a marketplace (Myket or Bazaar). */
    val canPurchase: Boolean
        get() = store == MYKET || store == BAZAAR

    /** True only for website builds, where the app updates itself in-app. */
    val hasInAppUpdater: Boolean
        get() = store == SITE

    /**
     * Any value other than MYKET or BAZAAR, including SITE, gets the website label.
     */
    fun storeName(store: String, fa: Boolean): String = when (store) {
        MYKET -> if (fa) "مایکت" else "Myket"
        BAZAAR -> if (fa) "بازار" else "Bazaar"
        else -> if (fa) "سایت" else "website"
    }

    /** Opens the app's page in the target store (falls back to the web page). */
    fun openStorePage(context: android.content.Context, targetStore: String) {
        val pkg = context.packageName
        // Any target other than MYKET, including SITE, opens Bazaar.
        val (deepLink, marketPackage, webUrl) = when (targetStore) {
            MYKET -> Triple(
                "myket://details?id=$pkg",
                MYKET_PACKAGE,
                "https://myket.ir/app/$pkg"
            )
            else -> Triple(
                "bazaar://details?id=$pkg",
                BAZAAR_PACKAGE,
                "https://cafebazaar.ir/app/$pkg"
            )
        }
        // setPackage limits the intent to that marketplace app. If the app isn't installed,
        // ActivityNotFoundException triggers the web fallback. NEW_TASK lets a non-Activity
        // context start it.
        val appIntent = android.content.Intent(
            android.content.Intent.ACTION_VIEW,
            Uri.parse(deepLink)
        )
            .setPackage(marketPackage)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        // Other failures are swallowed without trying the web URL. This method never throws.
        try {
            context.startActivity(appIntent)
        } catch (_: android.content.ActivityNotFoundException) {
            try {
                context.startActivity(
                    android.content.Intent(
                        android.content.Intent.ACTION_VIEW,
                        Uri.parse(webUrl)
                    ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {}
        } catch (_: Exception) {}
    }
}
