/*
 * Stand-in servers for runs and tests. DavServer: a WebDAV server (Apache Tomcat's WebdavServlet,
 * writable) over a folder behind Basic auth, on http or on https with a self-signed certificate for
 * localhost. Hub: the hub account server that the app signs in to, which these machines don't
 * have: register, login and logout, and the account's WebDAV.
 *
 *   mvn -q test-compile exec:exec -Dmain=stubs.ServersKt -Dargs="dav <port> <folder> <user> <password> [https]"
 *   mvn -q test-compile exec:exec -Dmain=stubs.ServersKt -Dargs="hub <port> <invite> <data folder>"
 */
package stubs

import jakarta.servlet.Filter
import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.apache.catalina.servlets.WebdavServlet
import org.apache.catalina.startup.Tomcat
import org.apache.catalina.connector.Connector
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory
import org.apache.tomcat.util.descriptor.web.FilterDef
import org.apache.tomcat.util.descriptor.web.FilterMap
import org.apache.tomcat.util.net.SSLHostConfig
import org.apache.tomcat.util.net.SSLHostConfigCertificate
import app.shelf.files.hex
import org.json.JSONObject

fun main(args: Array<String>) {
    val a = (if (args.size == 1) args[0].trim().split(Regex("\\s+")) else args.toList())
    val server = when (a[0]) {
        "dav" -> DavServer(File(a[2]), a[3], a[4], a.getOrNull(5) == "https", a[1].toInt())
        "hub" -> Hub(a[1].toInt(), a[2], File(a[3])).server
        else -> error("dav or hub")
    }
    println("listening on ${server.url}")
    server.certificate?.let {
        println("pin ${server.pin}")
        println("trust store ${it.parentFile}/trust.p12 (password changeit)")
    }
    Thread.currentThread().join()
}

open class DavServer(
    val folder: File,
    user: String = "",
    password: String = "",
    https: Boolean = false,
    port: Int = 0,
    private val check: (String, String) -> Boolean = { u, p -> u == user && p == password },
    extra: (org.apache.catalina.Context) -> Unit = {},
) {
    private val tomcat = Tomcat()
    val certificate: File? = if (https) selfSigned(Files.createTempDirectory("tls").toFile()) else null
    /** The certificate's SHA-256 in lowercase hex, as the app pins it. */
    val pin: String?

    init {
        folder.mkdirs()
        // The JVM takes one URL handler factory, and tests load Tomcat in more than one class loader.
        TomcatURLStreamHandlerFactory.disable()
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString())
        val connector = Connector().apply { this.port = port }
        if (certificate != null) {
            connector.scheme = "https"
            connector.secure = true
            connector.setProperty("SSLEnabled", "true")
            val ssl = SSLHostConfig()
            ssl.addCertificate(SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.UNDEFINED).apply {
                certificateKeystoreFile = certificate.path
                certificateKeystorePassword = "changeit"
            })
            connector.addSslHostConfig(ssl)
        }
        tomcat.service.addConnector(connector)
        tomcat.connector = connector
        val context = tomcat.addContext("", folder.absolutePath)
        Tomcat.addServlet(context, "dav", WebdavServlet()).apply {
            addInitParameter("readonly", "false")
            addInitParameter("listings", "true")
        }
        context.addServletMappingDecoded("/*", "dav")
        context.addFilterDef(FilterDef().apply {
            filterName = "auth"
            filter = Filter { req, res, chain ->
                val path = (req as HttpServletRequest).requestURI
                val basic = req.getHeader("Authorization")?.takeIf { it.startsWith("Basic ") }
                    ?.let { String(Base64.getDecoder().decode(it.substring(6))).split(":", limit = 2) }
                if (path.startsWith("/v1/") || basic != null && basic.size == 2 && check(basic[0], basic[1]))
                    chain.doFilter(req, res)
                else (res as HttpServletResponse).apply { setHeader("WWW-Authenticate", "Basic realm=\"dav\""); sendError(401) }
            }
        })
        context.addFilterMap(FilterMap().apply { filterName = "auth"; addURLPattern("/*") })
        extra(context)
        tomcat.start()
        pin = certificate?.let { hex(MessageDigest.getInstance("SHA-256").digest(store(it).getCertificate("server").encoded)) }
    }

    val url: String get() = (if (certificate != null) "https" else "http") + "://localhost:${tomcat.connector.localPort}/"

    fun stop() = tomcat.stop()

    private fun store(file: File) = KeyStore.getInstance("PKCS12").apply {
        FileInputStream(file).use { load(it, "changeit".toCharArray()) }
    }

    /** Makes a key and self-signed certificate for localhost, and a trust store holding it. */
    private fun selfSigned(dir: File): File {
        val keys = File(dir, "server.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
            "-keystore", keys.path, "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start().waitFor()
        check(made == 0) { "keytool failed" }
        val trust = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("server", store(keys).getCertificate("server") as X509Certificate)
        }
        FileOutputStream(File(dir, "trust.p12")).use { trust.store(it, "changeit".toCharArray()) }
        return keys
    }
}

/**
 * The hub: accounts by invite, sessions by token, and each account's files over WebDAV with the
 * account's login and password. Accounts live in memory while the server runs.
 */
class Hub(port: Int, private val invite: String, data: File) {
    private val keys = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val derived = ConcurrentHashMap<String, String>()

    val server = DavServer(data, https = true, port = port, check = { user, password ->
        val stored = keys[user.lowercase()]
        stored != null && derived.getOrPut("$user\u0000$password") { authKey(user, password) } == stored
    }, extra = { context ->
        Tomcat.addServlet(context, "hub", object : HttpServlet() {
            override fun doPost(req: HttpServletRequest, res: HttpServletResponse) = answer(req, res)
        })
        context.addServletMappingDecoded("/v1/*", "hub")
    })

    /** The app's auth key: hex of PBKDF2-HMAC-SHA256 of the password with the login in its salt. */
    private fun authKey(login: String, password: String): String {
        val spec = PBEKeySpec(password.toCharArray(), "hub-auth|${login.lowercase()}".toByteArray(), 200_000, 256)
        return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded)
    }

    private fun answer(req: HttpServletRequest, res: HttpServletResponse) {
        val body = runCatching { JSONObject(req.reader.readText()) }.getOrElse { JSONObject() }
        val login = body.optString("login").lowercase()
        val key = body.optString("password")
        fun session(): JSONObject {
            val token = UUID.randomUUID().toString()
            tokens[token] = login
            return JSONObject().put("token", token).put("email", login)
        }
        val (code, json) = when (req.requestURI) {
            "/v1/auth/register" -> when {
                body.optString("invite") != invite -> 403 to JSONObject().put("error", "invite")
                login.isEmpty() || key.isEmpty() -> 400 to JSONObject().put("error", "login and password")
                keys.putIfAbsent(login, key) != null -> 409 to JSONObject().put("error", "taken")
                else -> 200 to session()
            }
            "/v1/auth/login" ->
                if (login.isNotEmpty() && keys[login] == key) 200 to session()
                else 401 to JSONObject().put("error", "login")
            "/v1/logout" -> {
                val token = req.getHeader("Authorization")?.removePrefix("Bearer ")
                if (token != null && tokens.remove(token) != null) 200 to JSONObject()
                else 401 to JSONObject().put("error", "token")
            }
            else -> 404 to JSONObject().put("error", "not found")
        }
        res.status = code
        res.contentType = "application/json"
        res.characterEncoding = "UTF-8"
        res.writer.write(json.toString())
    }
}
