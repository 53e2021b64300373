/*
 * Signs a user in through Supabase's password token endpoint on the IO dispatcher and reports the
 * result as a nullable message. Null means success, and any string is meant to be shown to the
 * user. It uses CloudSyncManager members for the config check, JSON escaping, request building,
 * the HTTP client and token storage. saveTokens runs only after a successful response that carries
 * an access token.
 */
package com.example.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ============================================================================
// Authentication
// ============================================================================

// Logs in with email and password. Returns null on success, otherwise a user-facing error message.
suspend fun CloudSyncManager.authenticateUser(email: String, password: String): String? = withContext(Dispatchers.IO) {
    // Checked first so that no request is built when the Supabase settings are missing; the
    // returned message names the secrets to set.
    if (!isSupabaseConfigured()) {
        return@withContext "تنظیمات Supabase کامل نیست. لطفاً SUPABASE_URL و SUPABASE_KEY را در بخش Secrets پروژه AI Studio تنظیم کنید."
    }
    val url = "${BASE_STORAGE_URL}/auth/v1/token?grant_type=password"
    val jsonBody = """{"email": "${escapeJson(email)}", "password": "${escapeJson(password)}"}"""
    val request = buildRequest(url, "POST", jsonBody, false).build()

    try {
        client.newCall(request).execute().use { response ->
            val bodyStr = response.body?.string() ?: ""
            if (response.isSuccessful) {
                // A success body that is empty or not JSON makes this throw, and the outer catch
                // then reports it as a connection error.
                val json = JSONObject(bodyStr)
                val access = json.optString("access_token", "")
                val refresh = json.optString("refresh_token", "")
                if (access.isNotEmpty()) {
                    saveTokens(access, refresh)
                }
                null // success
            } else {
                // An error body that is not JSON falls to the catch below, which gives a generic
                // message with the HTTP status code.
                val failureMessage = try {
                    val json = JSONObject(bodyStr)
                    val errorMsg = json.optString("error_description", "")
                    val errCode = json.optString("error", "")
                    val specificCode = json.optString("error_code", "")
                    val msg = json.optString("msg", "")

                    // The two known cases map to fixed messages first; otherwise msg wins over
                    // error_description, and that wins over error. For example, {"error":"x"} with
                    // no description gives "x: ", and {} gives the status-code message.
                    when {
                        specificCode == "email_not_confirmed" || msg.contains("Email not confirmed", ignoreCase = true) || errorMsg.contains("Email not confirmed", ignoreCase = true) -> "ایمیل تایید نشده است. لطفا ایمیل دریافتی را تایید کنید یا تایید دو مرحله\u200cای ایمیل را در تنظیمات سوپابیس غیرفعال کنید."
                        specificCode == "invalid_credentials" || msg.contains("Invalid login credentials", ignoreCase = true) || errorMsg.contains("Invalid login credentials", ignoreCase = true) -> "ایمیل یا رمز عبور اشتباه است."
                        msg.isNotEmpty() -> msg
                        errorMsg.isNotEmpty() -> errorMsg
                        errCode.isNotEmpty() -> "$errCode: $errorMsg"
                        else -> "خطای سرور: ${response.code}"
                    }
                } catch (ex: Exception) {
                    "خطا در پاسخ سرور: ${response.code}"
                }
                // Only the status code is logged, so the email and the response body stay out of
                // the log.
                Log.e("CloudSyncManager", "Auth Login Failed: Code=${response.code}")
                failureMessage
            }
        }
    } catch (e: Exception) {
        Log.e("CloudSyncManager", "Auth Login Error", e)
        "خطای ارتباط با سرور: ${e.localizedMessage}"
    }
}
