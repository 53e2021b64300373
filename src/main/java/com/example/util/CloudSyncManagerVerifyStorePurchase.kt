package com.example.util

import org.json.JSONObject

/**
 * Asks the server to validate a store purchase. Failures map to a reason plus a flag telling
 * whether a later retry may succeed.
 */
suspend fun verifyStorePurchase(
    store: String,
    productId: String,
    purchaseToken: String
): CloudSyncManager.PurchaseVerification {
    // Configuration is checked before building the request, so an unconfigured install never
    // reaches the network.
    if (!CloudSyncManager.isSupabaseConfigured()) {
        // Without a configured backend the purchase cannot be verified.
        return CloudSyncManager.PurchaseVerification(ok = false, reason = "not_configured", retryable = false)
    }
    val url = "${CloudSyncManager.BASE_STORAGE_URL}/functions/v1/verify-purchase"
    val json = JSONObject().apply {
        put("store", store)
        put("product_id", productId)
        put("purchase_token", purchaseToken)
    }.toString()

    val result = CloudSyncManager.executeRequestWithAuthRetry(
        url,
        "POST",
        json,
        block = { response ->
            val raw = response.body?.string() ?: ""
            val body = try { JSONObject(raw) } catch (e: Exception) { null }
            when {
                // Success needs both a 2xx status and "ok": true in the body. A 2xx whose body is
                // unparseable or lacks the flag falls through to the retryable branch, as do 404,
                // 408, 429 and 5xx.
                response.isSuccessful && body?.optBoolean("ok", false) == true ->
                    CloudSyncManager.PurchaseVerification(ok = true, reason = "ok", retryable = false)
                // A client error other than not-found, timeout or rate limit is a definitive rejection.
                response.code in 400..499 && response.code != 404 && response.code != 408 && response.code != 429 ->
                    CloudSyncManager.PurchaseVerification(
                        ok = false,
                        reason = body?.optString("reason")?.ifBlank { "rejected_${response.code}" }
                            ?: "rejected_${response.code}",
                        retryable = false
                    )
                else -> CloudSyncManager.PurchaseVerification(
                    ok = false,
                    reason = body?.optString("reason")?.ifBlank { "http_${response.code}" } ?: "http_${response.code}",
                    retryable = true
                )
            }
        }
    )
    // A null request result is reported as a retryable network_error.
    return result ?: CloudSyncManager.PurchaseVerification(ok = false, reason = "network_error", retryable = true)
}
