// Stand-in for the backend's storage service under /storage/v1/object: the `media` bucket kept in memory,
// with upload (members into their workspace folder, within the plan's storage), public read, signed URLs
// (members, and portal clients through the sign_portal_media RPC) read back with their token, and delete.
package com.example.stubs

import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

/**
 * Objects are kept in a map keyed by bucket path, each with its bytes, content type and a fresh
 * id. handle routes by the first path segment and the method; member checks folder access; uploads
 * put the object only after the plan gate passes, so a refused upload leaves the map as it was.
 */
internal class StubStorage {
    private class StoredObject(val bytes: ByteArray, val contentType: String, val id: String)

    private val objects = LinkedHashMap<String, StoredObject>()

    fun clear() = objects.clear()

    /** Bytes stored in the folder of workspace [ws]. */
    fun bytesUnder(ws: String): Long =
        objects.filterKeys { folderOf(it) == ws }.values.sumOf { it.bytes.size.toLong() }

    fun exists(path: String): Boolean = synchronized(BackendStub.lock) { objects.containsKey(path) }

    /** `/object/sign/media/<path>?token=…`, relative to /storage/v1, valid for [seconds]. */
    fun signedUrl(path: String, seconds: Long): String {
        val now = BackendStub.now() / 1000
        val token = BackendStub.auth.sign(JSONObject().put("url", "media/$path").put("iat", now).put("exp", now + seconds.coerceAtLeast(1)))
        val encoded = HttpUrl.Builder().scheme("http").host("x").addPathSegments(path).build().encodedPath
        return "/object/sign/media${encoded}?token=$token"
    }

    fun handle(request: RecordedRequest, url: HttpUrl, segs: List<String>): MockResponse {
        val kind = segs.firstOrNull()
        return when {
            kind == "public" && segs.size >= 3 && request.method == "GET" -> {
                bucket(segs[1])
                read(segs.drop(2).joinToString("/"))
            }
            kind == "sign" && segs.size >= 3 -> {
                bucket(segs[1])
                val path = segs.drop(2).joinToString("/")
                when (request.method) {
                    "POST" -> sign(request, path)
                    "GET" -> {
                        val claims = url.queryParameter("token")?.let { BackendStub.auth.verify(it) }
                        if (claims == null || claims.optString("url") != "media/$path") {
                            throw storageError(400, "InvalidJWT", "invalid or expired signature")
                        }
                        read(path)
                    }
                    else -> throw storageError(405, "method_not_allowed", "Method not allowed")
                }
            }
            // The storage service this imitates serves GET on /object/<bucket>/<path> to a caller
            // allowed to read the object. Here such a GET gives 405, and reads go only through the
            // public and signed routes.
            segs.size >= 2 -> {
                bucket(segs[0])
                val path = segs.drop(1).joinToString("/")
                when (request.method) {
                    "POST", "PUT" -> upload(request, path)
                    "DELETE" -> delete(request, path)
                    else -> throw storageError(405, "method_not_allowed", "Method not allowed")
                }
            }
            else -> throw storageError(404, "not_found", "Object not found")
        }
    }

    private fun bucket(name: String) {
        if (name != "media") throw storageError(404, "Bucket not found", "Bucket not found")
    }

    private fun read(path: String): MockResponse {
        val o = synchronized(BackendStub.lock) { objects[path] } ?: throw storageError(404, "not_found", "Object not found")
        return MockResponse().setResponseCode(200).setHeader("Content-Type", o.contentType).setBody(Buffer().write(o.bytes))
    }

    /** A signed-in user acts on their own workspace's folder, or on files outside any folder. */
    private fun member(request: RecordedRequest, path: String): Access {
        val a = BackendStub.auth.access(request)
        if (a.email == null) throw storageError(403, "Unauthorized", "new row violates row-level security policy")
        val folder = folderOf(path)
        if (folder != null && folder != a.ws && !a.owner) {
            throw storageError(403, "Unauthorized", "new row violates row-level security policy")
        }
        return a
    }

    private fun upload(request: RecordedRequest, path: String): MockResponse {
        member(request, path)
        val bytes = request.body.readByteArray()
        val upsert = request.method == "PUT" || request.getHeader("x-upsert") == "true"
        val id = UUID.randomUUID().toString()
        BackendStub.db.transaction { tx ->
            if (objects.containsKey(path) && !upsert) throw storageError(409, "Duplicate", "The resource already exists")
            val ws = folderOf(path)
            if (ws != null) Plans.gateUpload(tx, ws, bytes.size.toLong() - (objects[path]?.bytes?.size ?: 0))
            objects[path] = StoredObject(bytes, request.getHeader("Content-Type") ?: "application/octet-stream", id)
        }
        return jsonResponse(200, JSONObject().put("Key", "media/$path").put("Id", id))
    }

    private fun sign(request: RecordedRequest, path: String): MockResponse {
        member(request, path)
        if (!exists(path)) throw storageError(404, "not_found", "Object not found")
        val seconds = bodyObject(bodyText(request)).optLong("expiresIn", 3600)
        return jsonResponse(200, JSONObject().put("signedURL", signedUrl(path, seconds)))
    }

    private fun delete(request: RecordedRequest, path: String): MockResponse {
        member(request, path)
        synchronized(BackendStub.lock) { objects.remove(path) } ?: throw storageError(404, "not_found", "Object not found")
        return jsonResponse(200, JSONObject().put("message", "Successfully deleted"))
    }

    /** The storage service's error shape; plan refusals keep PostgREST's P0001 body. */
    private fun storageError(status: Int, error: String, message: String): StubError =
        StubError(status, JSONObject().put("statusCode", status.toString()).put("error", error).put("message", message))
}

/** The workspace folder a bucket path sits in (`<workspace>/<file>`), or null at the bucket root. */
internal fun folderOf(path: String): String? = if ('/' in path) norm(path.substringBefore('/')) else null
