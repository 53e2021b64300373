/*
 * Registers an account by POSTing the email and password to the auth signup endpoint, saving
 * tokens if the reply includes them. A null return means success, and any non-null value is a
 * Persian message for display. Configuration gaps, HTTP errors, bad JSON and network exceptions
 * all come back as that message instead of being thrown.
 */
package com.example.util

import android.util.Log
import org.json.JSONObject

/**
 * Register a new user account via the Supabase auth API.
 * Returns null on success, or a Persian error message on failure.
 */
suspend fun signUpUser(email: String, password: String): String? {
    // When this check fails, the function returns before any request is built.
    if (!CloudSyncManager.isSupabaseConfigured()) {
        return "تنظیمات Supabase کامل نیست. لطفاً SUPABASE_URL و SUPABASE_KEY را در بخش Secrets پروژه AI Studio تنظیم کنید."
    }

    val url = "${CloudSyncManager.BASE_STORAGE_URL}/auth/v1/signup"
    // Both values go through escapeJson because the body is built with string templates.
    val json = """{"email": "${CloudSyncManager.escapeJson(email)}", "password": "${CloudSyncManager.escapeJson(password)}"}"""

    // The request is sent directly on the client with forceAuth = false, not through
    // executeRequestWithAuthRetry.
    val request = CloudSyncManager.buildRequest(url, "POST", json, forceAuth = false).build()
    return try {
        // The body is read once into a string, because an OkHttp body can only be consumed once;
        // use closes the response.
        CloudSyncManager.client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                // Save tokens when the response contains an access token.
                val jsonResult = JSONObject(body)
                val accessToken = jsonResult.optString("access_token", "")
                val refreshToken = jsonResult.optString("refresh_token", "")
                // A successful reply without access_token saves nothing and still returns null.
                if (accessToken.isNotEmpty()) {
                    CloudSyncManager.saveTokens(accessToken, refreshToken)
                }
                null
            } else {
                // The detail comes from error_description, then msg, then a fixed text; for
                // example, {"msg":"weak"} gives "weak". An already-registered marker in the raw
                // body replaces the detail, and a non-JSON body reports the HTTP code.
                val errorMsg = try {
                    val json = JSONObject(body)
                    val errorDesc = json.optString("error_description", "")
                    val msg = json.optString("msg", "")
                    val detail = when {
                        errorDesc.isNotEmpty() -> errorDesc
                        msg.isNotEmpty() -> msg
                        else -> "ثبت نام ناموفق"
                    }
                    if (body.contains("already registered", ignoreCase = true) ||
                        body.contains("user_already_exists", ignoreCase = true)
                    ) {
                        "این ایمیل قبلاً ثبت نام شده است. لطفاً وارد شوید."
                    } else {
                        "خطای ثبت‌نام: $detail"
                    }
                } catch (_: Exception) {
                    "خطا در ثبت‌نام: ${response.code}"
                }
                // Only the status code is logged, not the body.
                Log.e("CloudSyncManager", "Auth Signup Failed: Code=${response.code}")
                errorMsg
            }
        }
    } catch (e: Exception) {
        // Catches network failures and a non-JSON success body.
        Log.e("CloudSyncManager", "Auth Signup Error", e)
        "خطای ارتباط با سرور: ${e.localizedMessage}"
    }
}
