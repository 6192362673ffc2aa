/*
 * Sends requests to one server base URL in three ways that share the same connection setup: an
 * optional certificate pin, 15 s connect and 30 s read timeouts, and a bearer token read from the
 * mutable token field on every request. call parses the reply as JSON and turns every failure into
 * a VaultError, and register and login build on it. data returns the status and raw bytes, and raw
 * returns the status and JSON without throwing, for sync and logout paths only. Set token before
 * any request that needs a session.
 */
package app.shelf.files

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

class HubClient(private val base: String, private val fingerprint: String = "", var token: String = "") {
    /**
     * factory stays null for a non-https base or an empty fingerprint, so those connections use
     * the platform's default TLS handling.
     */
    private val factory: SSLSocketFactory? = if (base.startsWith("https") && fingerprint.isNotEmpty()) {
        val pin = fingerprint.lowercase()
        val tm = object : X509TrustManager {
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                // Only the leaf certificate chain[0] is hashed, and its SHA-256 in hex() form must
                // equal the lowercased pin exactly, otherwise the handshake fails.
                val fp = hex(MessageDigest.getInstance("SHA-256").digest(chain[0].encoded))
                if (fp != pin) throw CertificateException("pin")
            }
        }
        // One socket factory is built per client and reused by every connection it opens.
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) }.socketFactory
    } else null

    fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        if (conn is HttpsURLConnection && factory != null) {
            conn.sslSocketFactory = factory
            // When a pin is set, host names are not checked, so the fingerprint match alone
            // decides whether the connection goes ahead.
            conn.hostnameVerifier = HostnameVerifier { _, _ -> true }
        }
        conn.requestMethod = method
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // Opening the body connects, so a refused connection can fail here already.
            try { conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) } }
            catch (e: Exception) { throw VaultError("Нет связи с сервером") }
        }
        // Reading responseCode is what sends the request, so a timeout or refused connection here
        // becomes a single no-connection VaultError.
        val code = try { conn.responseCode } catch (e: Exception) { throw VaultError("Нет связи с сервером") }
        // A status of 400 or above is read from errorStream, which can be null; an empty or
        // non-JSON body becomes an empty JSONObject.
        val text = try {
            (if (code < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } catch (e: Exception) { throw VaultError("Нет связи с сервером") }
        val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        when {
            // The message for a 401 depends on the path: login means bad credentials, other
            // /v1/auth paths mean a rejected or expired code, and anything else, such as
            // /v1/sync/x, means the session must be started again.
            code == 401 -> throw VaultError(
                if (path == "/v1/auth/login") "Неверный логин или пароль"
                else if (path.startsWith("/v1/auth")) "Код не подошёл или устарел"
                else "Нужно войти заново")
            // A 403 gets its own message only on register; on other paths it falls through to the
            // generic branch.
            code == 403 && path == "/v1/auth/register" -> throw VaultError("Неверный ключ регистрации")
            code == 409 -> throw VaultError("Такой логин уже занят")
            code == 429 -> throw VaultError("Слишком много попыток, подождите несколько минут")
            // For any other non-2xx status the server's error field is used. For example, a 500
            // with {"error":"x"} throws x, and without that field the message contains 500.
            code !in 200..299 -> throw VaultError(json.optString("error", "Сервер ответил $code"))
        }
        return json
    }

    fun register(login: String, password: String, invite: String, device: String): Pair<String, String> {
        val r = call("POST", "/v1/auth/register", JSONObject()
            .put("login", login.lowercase())
            .put("password", Crypto.authKey(login, password))
            .put("invite", invite)
            .put("device", device))
        // Missing fields come back as empty strings, not null.
        return r.optString("token") to r.optString("email")
    }

    fun login(login: String, password: String, device: String): Pair<String, String> {
        val r = call("POST", "/v1/auth/login", JSONObject()
            .put("login", login.lowercase())
            .put("password", Crypto.authKey(login, password))
            .put("device", device))
        return r.optString("token") to r.optString("email")
    }

    fun data(method: String, path: String): Pair<Int, ByteArray> {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        if (conn is HttpsURLConnection && factory != null) {
            conn.sslSocketFactory = factory
            conn.hostnameVerifier = HostnameVerifier { _, _ -> true }
        }
        conn.requestMethod = method
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
        // A failed connection returns status 0 and an empty array instead of throwing, so callers
        // must check the code.
        val code = try { conn.responseCode } catch (e: Exception) { return 0 to ByteArray(0) }
        val bytes = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        return code to bytes
    }

    fun raw(method: String, path: String, body: Any?): Pair<Int, Any> {
        // Any path other than /v1/sync/... or /v1/logout gets a local 400 reply and never reaches
        // the network.
        if (!path.startsWith("/v1/sync/") && path != "/v1/logout") {
            return 400 to JSONObject().put("error", "not allowed")
        }
        val conn = URL(base + path).openConnection() as HttpURLConnection
        if (conn is HttpsURLConnection && factory != null) {
            conn.sslSocketFactory = factory
            conn.hostnameVerifier = HostnameVerifier { _, _ -> true }
        }
        conn.requestMethod = method
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
        // JSONObject.NULL counts as no body; any other value is sent as its toString() form.
        if (body != null && body != JSONObject.NULL) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            try { conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) } }
            catch (e: Exception) { return 0 to JSONObject().put("error", "Нет связи с сервером") }
        }
        // Status 0 means no connection, and the error text is put in the same field the server
        // uses.
        val code = try { conn.responseCode } catch (e: Exception) {
            return 0 to JSONObject().put("error", "Нет связи с сервером")
        }
        val text = try {
            (if (code < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } catch (e: Exception) { return 0 to JSONObject().put("error", "Нет связи с сервером") }
        // Unlike call, no status throws here; the caller gets the code and whatever JSON could be
        // parsed.
        return code to runCatching { JSONObject(text) }.getOrElse { JSONObject() }
    }
}
