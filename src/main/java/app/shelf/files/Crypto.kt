/*
 * Derives AES-256 keys from a login and password with PBKDF2, and seals or opens byte records with
 * AES-GCM tied to an associated-data string. Seal and open must use the same key and aad.
 */
package app.shelf.files

import java.text.Normalizer
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Ключи из логина и пароля (PBKDF2) и шифрование записей AES-GCM. */
object Crypto {
    /** Число прогонов PBKDF2 для ключа аккаунта. */
    const val ITERATIONS = 600_000

    fun random(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /** PBKDF2-HMAC-SHA256 → ключ AES-256. */
    fun key(password: String, salt: ByteArray, iterations: Int): SecretKeySpec {
        val mac = Mac.getInstance("HmacSHA256")
        // Пароль нормализуется в NFKC, чтобы одинаковые по виду пароли давали одни и те же байты.
        val narrow = Normalizer.normalize(password, Normalizer.Form.NFKC)
        // The normalized password is the HMAC key, and every PBKDF2 round reuses this one
        // initialized Mac.
        mac.init(SecretKeySpec(narrow.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        mac.update(salt)
        // Only block index 1 is computed: HMAC-SHA256 yields 32 bytes, which is exactly an AES-256
        // key, so no second block is needed.
        mac.update(byteArrayOf(0, 0, 0, 1))
        var u = mac.doFinal()
        val out = u.copyOf()
        // An iterations value below 1 runs no extra rounds and returns the single-round result.
        repeat(iterations - 1) {
            u = mac.doFinal(u)
            for (i in out.indices) out[i] = (out[i].toInt() xor u[i].toInt()).toByte()
        }
        return SecretKeySpec(out, "AES")
    }

    /** Ключ входа в hex: соль "hub-auth|login", 200 000 прогонов. */
    fun authKey(login: String, password: String): String {
        // Lowercasing the login gives the same key for any letter case, and the prefix keeps this
        // key apart from accountKey.
        val salt = "hub-auth|${login.lowercase()}".toByteArray(Charsets.UTF_8)
        return hex(key(password, salt, 200_000).encoded)
    }

    /** Ключ аккаунта из логина и пароля. Отличается от authKey явной меткой соли. */
    fun accountKey(login: String, password: String): SecretKeySpec {
        val salt = "hub-enc|${login.lowercase()}".toByteArray(Charsets.UTF_8)
        return key(password, salt, ITERATIONS)
    }

    // MARK: — AES-GCM

    fun seal(plain: ByteArray, key: SecretKeySpec, aad: String): String {
        val nonce = random(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        // The blob is "v1." plus Base64 of the 12-byte nonce, the ciphertext and the 16-byte tag.
        // A 100-byte record becomes 128 bytes, which is 172 Base64 characters.
        return "v1." + b64(nonce + cipher.doFinal(plain))
    }

    fun open(blob: String, key: SecretKeySpec, aad: String): ByteArray {
        if (!blob.startsWith("v1.")) throw VaultError("Повреждённая запись")
        val data = unb64(blob.removePrefix("v1."))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        // A wrong key, altered data or a different aad makes doFinal throw instead of returning
        // bytes.
        return cipher.doFinal(data, 12, data.size - 12)
    }

}
