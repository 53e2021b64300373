// Stand-in for the store's in-app billing service interface (Bazaar's and Myket's
// com.android.vending.billing.IInAppBillingService), which the app binds to in util/StoreBilling.kt
// but which can't be had here. It holds only what StoreBilling calls, and every answer is "unpaid":
// billing unavailable, no buy intent, no owned purchases, nothing to consume.
package com.android.vending.billing

import android.os.Bundle
import android.os.IBinder

interface IInAppBillingService {
    fun isBillingSupported(apiVersion: Int, packageName: String, type: String): Int

    fun getBuyIntent(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String): Bundle?

    fun getPurchases(apiVersion: Int, packageName: String, type: String, continuationToken: String?): Bundle?

    fun consumePurchase(apiVersion: Int, packageName: String, purchaseToken: String): Int

    object Stub {
        /** Whatever the store hands back when bound, the service here answers unpaid. */
        fun asInterface(binder: IBinder?): IInAppBillingService? = if (binder == null) null else Unpaid

        private object Unpaid : IInAppBillingService {
            // The store's failure codes: billing unavailable, item not owned.
            private const val BILLING_UNAVAILABLE = 3
            private const val ITEM_NOT_OWNED = 8

            private fun failure() = Bundle().apply { putInt("RESPONSE_CODE", BILLING_UNAVAILABLE) }

            override fun isBillingSupported(apiVersion: Int, packageName: String, type: String) = BILLING_UNAVAILABLE

            override fun getBuyIntent(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String) =
                failure()

            override fun getPurchases(apiVersion: Int, packageName: String, type: String, continuationToken: String?) =
                failure()

            override fun consumePurchase(apiVersion: Int, packageName: String, purchaseToken: String) = ITEM_NOT_OWNED
        }
    }
}
