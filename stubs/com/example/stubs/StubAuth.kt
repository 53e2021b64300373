// Stand-in for the backend's auth service (GoTrue-shaped, under /auth/v1): signup, password login and
// refresh, issuing three-part HS256 JWTs that carry sub, email and exp; it also tells who a request
// comes from (the bearer token) for the tables, RPCs, storage and realtime.
package com.example.stubs

import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Who a request comes from: [email] is null for an anonymous request (anon key only); [ws] and
 * [role] come from the caller's `users` row; [owner] from `stub.ownerEmails`. [service] is the
 * server itself (the in-process data API), which no row rule or plan gate stops. [client] is the
 * code of a portal client (anonymous, with [ws] its client row's workspace). [blocked] is a member
 * whom an admin blocked: signed in, but with no workspace or role, no rows and no writes.
 */
internal class Access(
    val email: String?,
    val ws: String?,
    val role: String?,
    val owner: Boolean,
    val service: Boolean = false,
    val client: String? = null,
    val blocked: Boolean = false,
) {
    val isAdmin: Boolean get() = role == "ADMIN"

    companion object {
        val ANON = Access(null, null, null, owner = false)
        val SERVICE = Access(null, null, null, owner = true, service = true)
    }
}

internal class StubAuth {
    private class Account(val id: String, val email: String, val salt: String, val hash: String, val createdAt: Long)

    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private val accounts = HashMap<String, Account>()
    private val refreshTokens = HashMap<String, String>()

    fun clear() {
        accounts.clear()
        refreshTokens.clear()
    }

    fun handle(request: RecordedRequest, url: HttpUrl, rest: List<String>): MockResponse {
        if (request.method != "POST") throw authError(405, "method_not_allowed", "Method not allowed")
        val body = try {
            JSONObject(bodyText(request).ifBlank { "{}" })
        } catch (e: Exception) {
            throw authError(400, "bad_json", "Could not parse request body as JSON")
        }
        return synchronized(BackendStub.lock) {
            when {
                rest == listOf("signup") -> signup(body)
                rest == listOf("token") && url.queryParameter("grant_type") == "password" -> password(body)
                rest == listOf("token") && url.queryParameter("grant_type") == "refresh_token" -> refresh(body)
                rest == listOf("token") -> throw authError(400, "validation_failed", "unsupported_grant_type")
                else -> throw authError(404, "not_found", "Not found")
            }
        }
    }

    private fun signup(body: JSONObject): MockResponse {
        val email = body.optString("email", "").trim().lowercase()
        val password = body.optString("password", "")
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) {
            throw authError(400, "validation_failed", "Unable to validate email address: invalid format")
        }
        if (password.length < 6) throw authError(422, "weak_password", "Password should be at least 6 characters.")
        if (accounts.containsKey(email)) throw authError(422, "user_already_exists", "User already registered")
        val salt = UUID.randomUUID().toString()
        val account = Account(UUID.randomUUID().toString(), email, salt, hash(salt, password), BackendStub.now())
        accounts[email] = account
        // Sign-ups are confirmed at once, so the answer carries a session (auto-login).
        return jsonResponse(200, session(account))
    }

    private fun password(body: JSONObject): MockResponse {
        val account = accounts[body.optString("email", "").trim().lowercase()]
        if (account == null || account.hash != hash(account.salt, body.optString("password", ""))) {
            throw authError(400, "invalid_credentials", "Invalid login credentials")
        }
        return jsonResponse(200, session(account))
    }

    private fun refresh(body: JSONObject): MockResponse {
        // Refresh tokens rotate: each one works once.
        val email = refreshTokens.remove(body.optString("refresh_token", ""))
        val account = email?.let { accounts[it] }
            ?: throw authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        return jsonResponse(200, session(account))
    }

    private fun session(account: Account): JSONObject {
        val now = BackendStub.now() / 1000
        val exp = now + BackendStub.tokenTtlSeconds
        val access = sign(JSONObject().put("aud", "authenticated").put("sub", account.id).put("email", account.email)
            .put("role", "authenticated").put("iat", now).put("exp", exp).put("session_id", UUID.randomUUID().toString()))
        val refresh = UUID.randomUUID().toString().replace("-", "")
        refreshTokens[refresh] = account.email
        return JSONObject().put("access_token", access).put("token_type", "bearer")
            .put("expires_in", BackendStub.tokenTtlSeconds).put("expires_at", exp).put("refresh_token", refresh)
            .put("user", JSONObject().put("id", account.id).put("aud", "authenticated").put("role", "authenticated")
                .put("email", account.email).put("email_confirmed_at", isoTime(account.createdAt))
                .put("created_at", isoTime(account.createdAt)))
    }

    /**
     * The caller of a REST/RPC/storage request. A bearer that is not JWT-shaped, or equals the
     * apikey, is the anon key (a portal client when its x-client-code header, URL-encoded, names
     * an unblocked client); a JWT must verify, be unexpired and name a live account, else 401.
     */
    fun access(request: RecordedRequest): Access {
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        if (bearer.isEmpty() || bearer == request.getHeader("apikey") || bearer.count { it == '.' } != 2) {
            val code = request.getHeader("x-client-code")?.let { URLDecoder.decode(it, "UTF-8").trim() } ?: return Access.ANON
            val client = synchronized(BackendStub.lock) { StubRpc.portalClient(code) } ?: return Access.ANON
            return Access(null, norm(client.opt("workspace_code")), "CLIENT", owner = false, client = code)
        }
        val claims = verify(bearer) ?: throw pgError(401, "PGRST301", "JWT expired or invalid")
        val email = claims.optString("email", "")
        synchronized(BackendStub.lock) {
            if (accounts[email]?.id != claims.optString("sub")) throw pgError(401, "PGRST301", "JWT names no user")
            val row = BackendStub.db.table("users").rows.firstOrNull { norm(it.opt("email")) == email }
            if (row?.optBoolean("is_blocked", false) == true) return Access(email, null, null, owner = false, blocked = true)
            return Access(email, norm(row?.opt("workspace_code")), row?.let { roleOf(it.opt("role")) },
                owner = email in BackendStub.ownerEmails)
        }
    }

    /** A token the server signs (sessions, signed storage URLs). */
    fun sign(claims: JSONObject): String {
        val header = b64(JSONObject().put("alg", "HS256").put("typ", "JWT").toString().toByteArray())
        val payload = b64(claims.toString().toByteArray())
        return "$header.$payload.${b64(mac("$header.$payload"))}"
    }

    /** The claims of a token this server signed and that has not expired; else null. */
    fun verify(token: String): JSONObject? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        if (!MessageDigest.isEqual(b64(mac("${parts[0]}.${parts[1]}")).toByteArray(), parts[2].toByteArray())) return null
        val claims = try {
            JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        } catch (e: Exception) {
            return null
        }
        return if (claims.optLong("exp", 0) > BackendStub.now() / 1000) claims else null
    }

    private fun mac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

    private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun hash(salt: String, password: String): String =
        b64(MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()))

    /** GoTrue's error shape. */
    private fun authError(status: Int, code: String, msg: String): StubError =
        StubError(status, JSONObject().put("code", status).put("error_code", code).put("msg", msg))
}

/** The three roles; legacy and unknown values read as TEAM. */
internal fun roleOf(v: Any?): String = when (textOf(v)?.trim()?.uppercase()) {
    "ADMIN" -> "ADMIN"
    "CLIENT" -> "CLIENT"
    else -> "TEAM"
}
