/*
 * Keeps a server session token encrypted with an AES-GCM key from the Android Keystore, stored as
 * Base64 in the private "account" preferences next to the plain login name. On construction, a
 * token that decrypts restores a HubClient into hub. signIn registers or logs in, saves the token
 * and the accepted login, then publishes the client. signOut clears both values and drops hub.
 * login is reported only while hub is set.
 */
package app.shelf.files

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.concurrent.thread

class Account(private val context: Context, private val alias: String) {
    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)
    var hub: HubClient? = null

    /** The hub's address and certificate pin: settings, defaulting to this build's own server. */
    val address: String get() = System.getProperty("shelf.hub", "https://203.0.113.10:9443")
    private val pin: String get() = System.getProperty("shelf.hubPin", "391048d3852ad3392c90c32fc0b1ab30e6d899a5495f23c94ea5649ea641b827")

    val ready: Boolean get() = address.isNotEmpty()
    val login: String? get() = if (hub != null) prefs.getString("login", null) else null

    init {
        val token = recall("token")
        if (ready && token != null) {
            hub = HubClient(
                address,
                pin,
                token,
            )
        }
    }

    /**
     * Returns the AES key already under alias, or generates one for GCM without padding; blobs
     * written under another alias or a lost key can no longer be decrypted, and recall then yields
     * null.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        gen.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return gen.generateKey()
    }

    private fun keep(name: String, value: String?) {
        // A null value removes the entry instead of encrypting anything.
        if (value == null) return prefs.edit().remove(name).apply()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // Stored layout is the cipher-chosen IV followed by ciphertext plus tag; recall reads the
        // first 12 bytes back as the IV.
        val blob = cipher.iv + cipher.doFinal(value.toByteArray())
        prefs.edit().putString(name, Base64.encodeToString(blob, Base64.NO_WRAP)).apply()
    }

    /**
     * Bad Base64, a missing key or a failed tag check all give null, exactly like an absent entry,
     * so init just leaves hub null.
     */
    private fun recall(name: String): String? = runCatching {
        val raw = prefs.getString(name, null) ?: return null
        val blob = Base64.decode(raw, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, blob, 0, 12))
        String(cipher.doFinal(blob, 12, blob.size - 12))
    }.getOrNull()

    fun signIn(login: String, password: String, invite: String?): String {
        if (!ready) throw VaultError("Сервер не настроен в этой сборке")
        val client = HubClient(
            address,
            pin,
        )
        // " Bob " and "bob" become the same account name.
        val name = login.trim().lowercase()
        // Device label is the global device name setting, falling back to Build.MODEL when it is
        // null or reading it throws.
        val device = runCatching {
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
        }.getOrNull() ?: Build.MODEL
        // A non-null invite selects registration; either call returns the token and the login the
        // server accepted, which is what gets stored and returned.
        val (token, accepted) = if (invite != null) {
            client.register(name, password, invite, device)
        } else {
            client.login(name, password, device)
        }
        client.token = token
        keep("token", token)
        prefs.edit().putString("login", accepted).apply()
        hub = client
        return accepted
    }

    fun signOut() {
        // The logout call runs on its own thread with errors ignored, while the local token and
        // login are cleared at once.
        hub?.let { thread { runCatching { it.raw("POST", "/v1/logout", null) } } }
        keep("token", null)
        prefs.edit().remove("login").apply()
        hub = null
    }
}
