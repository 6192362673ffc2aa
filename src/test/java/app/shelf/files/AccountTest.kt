/*
 * Runs the hub account through the app's bridge: registering with a wrong and a right invite, a
 * taken login, the account's server in the state, a remote listing through it, logout, login with
 * a wrong and a right password, and a hub that can't be reached. The hub settings are set as
 * system properties when each test instance is built, and `stop` clears them and stops the hub.
 * Logins compare without regard to case: "Ann" takes "ann", and "ANN" logs in.
 */
package app.shelf.files

import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host
import stubs.Hub
import stubs.args

/** The hub account against the hub stand-in, pointed at by the hub settings. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The invite given here is the key the registration below succeeds with, and the temp folder
     * holds the hub's files, where the test later makes "notes".
     */
    private val hub = Hub(0, "invite-1", Files.createTempDirectory("hub").toFile()).server
    /**
     * `onEach` sets every pair as a system property and keeps the map, so `stop` can clear the
     * same keys; the trust store beside the hub's certificate lets the default TLS accept the hub.
     */
    private val settings = mapOf(
        "shelf.hub" to hub.url.trimEnd('/'), "shelf.hubPin" to hub.pin!!,
        "javax.net.ssl.trustStore" to File(hub.certificate!!.parentFile, "trust.p12").path,
        "javax.net.ssl.trustStorePassword" to "changeit",
    ).onEach { (k, v) -> System.setProperty(k, v) }

    @After fun stop() {
        // Clearing also covers "shelf.hub" after the test points it at a closed port, so later
        // tests in the same JVM don't inherit any of these values.
        settings.keys.forEach(System::clearProperty)
        hub.stop()
    }

    private fun call(host: Host, method: String, vararg pairs: Pair<String, String>) =
        host.call(method, args(*pairs))

    @Test
    fun registersLogsInAndOut() {
        val host = Host()
        // Bridge values come back as JSON text, so the expected message carries its quotes.
        val bad = call(host, "account.register", "login" to "Ann", "password" to "secret", "invite" to "nope")
        assertEquals(false to "\"Неверный ключ регистрации\"", bad.ok to bad.value)
        assertTrue(call(host, "account.register", "login" to "Ann", "password" to "secret", "invite" to "invite-1").ok)
        assertEquals("\"Такой логин уже занят\"",
            call(host, "account.register", "login" to "ann", "password" to "x", "invite" to "invite-1").value)

        var state = host.call("state").json()
        assertEquals("ann", state.getString("account"))
        val server = state.getJSONArray("servers").getJSONObject(0)
        assertEquals("hub-account", server.getString("id"))
        // The account's WebDAV takes the login and password.
        File(hub.folder, "notes").mkdirs()
        assertTrue(call(host, "remote.list", "server" to "hub-account", "path" to "").value.contains("\"name\":\"notes\""))

        // The token is read before logout because logout leaves the state with no account.
        val token = Engine.of(host.app).account.hub!!.token
        call(host, "account.logout")
        // Logout runs on its own thread and the call returns before it ends, so the test waits a
        // second.
        Thread.sleep(1000)
        // The app's logout (on its own thread) has ended the session on the hub.
        assertEquals(401, HubClient(hub.url.trimEnd('/'), hub.pin!!, token).raw("POST", "/v1/logout", null).first)
        state = host.call("state").json()
        assertTrue(state.isNull("account"))
        assertEquals(0, state.getJSONArray("servers").length())

        val wrong = call(host, "account.login", "login" to "ann", "password" to "no")
        assertEquals(false to "\"Неверный логин или пароль\"", wrong.ok to wrong.value)
        assertTrue(call(host, "account.login", "login" to "ANN", "password" to "secret").ok)
        assertEquals("ann", host.call("state").json().getString("account"))

        // A hub that can't be reached.
        System.setProperty("shelf.hub", "https://localhost:" + java.net.ServerSocket(0).use { it.localPort })
        val away = call(host, "account.login", "login" to "ann", "password" to "secret")
        assertEquals(false to "\"Нет связи с сервером\"", away.ok to away.value)
    }
}
