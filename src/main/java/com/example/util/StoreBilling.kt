/*
 * Binds to an Android store's in-app billing service and wraps its calls in suspend functions that
 * run on the IO dispatcher. connect must succeed first, because it stores the binder proxy in
 * service. getBuyIntent, getOwnedPurchases and consume all read that field and return a failure
 * value when it is null. disconnect unbinds and clears both the connection and the proxy. Response
 * bundles and result intents are decoded by the companion's responseCode overloads, and purchase
 * JSON by parsePurchase.
 */
package com.example.util

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log

import com.android.vending.billing.IInAppBillingService

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * IInAppBillingService (v3) wrapper for Bazaar and Myket; [store] picks the
 * package and intent action to bind to.
 */
class StoreBilling(context: Context, val store: String) {

    private val appContext = context.applicationContext
    private val packageName = appContext.packageName

    /**
     * Only the exact value "myket" selects Myket; any other store string, including a misspelt
     * one, binds to Bazaar.
     */
    private val bindAction: String
        get() = if (store == "myket")
            "ir.mservices.market.InAppBillingService.BIND"
        else
            "ir.cafebazaar.pardakht.InAppBillingService.BIND"

    /**
     * Uses the same "myket" test as bindAction, so the action and the target package always name
     * the same store.
     */
    private val storePackage: String
        get() = if (store == "myket") "ir.mservices.market" else "com.farsitel.bazaar"

    /**
     * Volatile because the ServiceConnection callbacks write it while the suspend functions read
     * it inside Dispatchers.IO blocks.
     */
    @Volatile
    private var service: IInAppBillingService? = null
    /**
     * Set only when bindService returned true, so disconnect unbinds only a registered connection.
     */
    private var connection: ServiceConnection? = null

    /**
     * getPackageInfo throws when the package is absent, and every exception maps to false.
     */
    val isStoreInstalled: Boolean
        get() = try {
            appContext.packageManager.getPackageInfo(storePackage, 0)
            true
        } catch (_: Exception) {
            false
        }

    /**
     * Returned by getBuyIntent. Failed.reason is a short code such as "not_connected" or
     * "buy_intent_5".
     */
    sealed class BuyIntentResult {
        data class Ready(val pendingIntent: PendingIntent) : BuyIntentResult()
        object AlreadyOwned : BuyIntentResult()
        data class Failed(val reason: String) : BuyIntentResult()
    }

    /** True once the store service is bound. Resolves false (never hangs)
     *  if binding fails or doesn't complete within 8 seconds. */
    suspend fun connect(): Boolean {
        // A proxy that is still held skips binding. onServiceDisconnected clears it, so a lost
        // service is bound again on the next call.
        if (service != null) return true
        if (!StoreConfig.canPurchase) return false
        // On timeout the suspended coroutine is cancelled and null becomes false. If bindService
        // returned true, connection is already set, so disconnect can still unbind it.
        return withTimeoutOrNull(8_000) {
            suspendCancellableCoroutine { cont ->
                val conn = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                        service = IInAppBillingService.Stub.asInterface(binder)
                        // The isActive check stops a second resume, which would throw. This
                        // happens when the callback fires again after a reconnect or after the
                        // timeout has cancelled cont.
                        if (cont.isActive) cont.resume(true)
                    }
                    // Only the proxy is cleared. The binding stays registered, so the system can
                    // call onServiceConnected again.
                    override fun onServiceDisconnected(name: ComponentName) {
                        service = null
                    }
                }
                val intent = Intent(bindAction).setPackage(storePackage)
                val bound = try {
                    appContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)
                } catch (e: Exception) {
                    Log.e(TAG, "bindService failed", e)
                    false
                }
                if (!bound) {
                    // The exception is swallowed because the connection may never have been
                    // registered.
                    try { appContext.unbindService(conn) } catch (_: Exception) {}
                    if (cont.isActive) cont.resume(false)
                } else {
                    connection = conn
                }
            }
        } ?: false
    }

    fun disconnect() {
        connection?.let {
            try { appContext.unbindService(it) } catch (_: Exception) {}
        }
        connection = null
        service = null
    }

    /**
     * Checks isBillingSupported before each request, so an unsupported store yields
     * "billing_unavailable_<code>" without requesting a buy intent.
     */
    suspend fun getBuyIntent(productId: String, developerPayload: String): BuyIntentResult =
        withContext(Dispatchers.IO) {
            val s = service ?: return@withContext BuyIntentResult.Failed("not_connected")
            try {
                val supported = s.isBillingSupported(API_VERSION, packageName, TYPE_INAPP)
                if (supported != RESULT_OK) {
                    return@withContext BuyIntentResult.Failed("billing_unavailable_$supported")
                }
                val bundle = s.getBuyIntent(
                    API_VERSION, packageName, productId, TYPE_INAPP, developerPayload
                )
                // A null bundle counts as OK, reaches the BUY_INTENT lookup and ends as
                // Failed("no_buy_intent").
                when (responseCode(bundle)) {
                    RESULT_OK -> {
                        val pi = bundle?.getParcelable<PendingIntent>("BUY_INTENT")
                            ?: return@withContext BuyIntentResult.Failed("no_buy_intent")
                        BuyIntentResult.Ready(pi)
                    }
                    RESULT_ITEM_ALREADY_OWNED -> BuyIntentResult.AlreadyOwned
                    else -> BuyIntentResult.Failed("buy_intent_${responseCode(bundle)}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "getBuyIntent failed", e)
                BuyIntentResult.Failed("exception")
            }
        }

    /**
     * Owned in-app purchases, following continuation tokens across pages.
     */
    suspend fun getOwnedPurchases(): List<StorePurchase> = withContext(Dispatchers.IO) {
        val s = service ?: return@withContext emptyList()
        val result = mutableListOf<StorePurchase>()
        var continuationToken: String? = null
        try {
            do {
                // The first page passes a null token. Each later page passes the token from the
                // previous bundle.
                val bundle = s.getPurchases(API_VERSION, packageName, TYPE_INAPP, continuationToken)
                // A non-OK page stops paging but keeps the purchases already collected. An
                // exception in the catch below does the same.
                if (responseCode(bundle) != RESULT_OK) break
                val dataList = bundle?.getStringArrayList("INAPP_PURCHASE_DATA_LIST") ?: arrayListOf()
                // Entries that parsePurchase rejects are skipped silently rather than failing the
                // page.
                for (json in dataList) parsePurchase(json)?.let { result.add(it) }
                continuationToken = bundle?.getString("INAPP_CONTINUATION_TOKEN")
            } while (!continuationToken.isNullOrBlank())
        } catch (e: Exception) {
            Log.e(TAG, "getPurchases failed", e)
        }
        result
    }

    suspend fun consume(purchaseToken: String): Boolean = withContext(Dispatchers.IO) {
        val s = service ?: return@withContext false
        try {
            // True only when consumePurchase returns code 0. A missing service or an exception
            // gives false.
            s.consumePurchase(API_VERSION, packageName, purchaseToken) == RESULT_OK
        } catch (e: Exception) {
            Log.e(TAG, "consumePurchase failed", e)
            false
        }
    }

    data class StorePurchase(
        val productId: String,
        val purchaseToken: String,
        val orderId: String?,
        val developerPayload: String?,
    )

    companion object {
        private const val TAG = "StoreBilling"
        private const val API_VERSION = 3
        private const val TYPE_INAPP = "inapp"
        const val RESULT_OK = 0
        const val RESULT_USER_CANCELED = 1
        const val RESULT_ITEM_ALREADY_OWNED = 7

        /**
         * The code may arrive as an Int or a Long. A value of any other type maps to 6.
         */
        private fun responseCode(bundle: Bundle?): Int =
            when (val v = bundle?.get("RESPONSE_CODE")) {
                is Int -> v
                is Long -> v.toInt()
                null -> RESULT_OK  // a missing code counts as success
                else -> 6
            }

        /** Result extra carried on the activity-result intent of a purchase. */
        fun responseCode(data: Intent?): Int =
            when (val v = data?.extras?.get("RESPONSE_CODE")) {
                is Int -> v
                is Long -> v.toInt()
                // A null intent or missing extras also yields RESULT_OK, so the caller cannot tell
                // that case apart from success here.
                null -> RESULT_OK
                else -> 6
            }

        fun parsePurchase(json: String?): StorePurchase? {
            // Null, blank or malformed JSON, or a missing token or productId, all return null
            // instead of throwing.
            if (json.isNullOrBlank()) return null
            return try {
                val o = JSONObject(json)
                // optString returns "" for a missing key. An absent or blank "purchaseToken"
                // therefore falls back to the "token" key.
                val token = o.optString("purchaseToken").ifBlank { o.optString("token") }
                val productId = o.optString("productId")
                if (token.isBlank() || productId.isBlank()) return null
                StorePurchase(
                    productId = productId,
                    purchaseToken = token,
                    orderId = o.optString("orderId").ifBlank { null },
                    developerPayload = o.optString("developerPayload").ifBlank { null },
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
