/*
 * Shared helpers: one SecureRandom, standard Base64, and lowercase hex with two digits per byte,
 * so byte -1 becomes "ff".
 */
package app.shelf.files

import java.security.SecureRandom
import java.util.Base64

internal val random = SecureRandom()
internal fun b64(data: ByteArray): String = Base64.getEncoder().encodeToString(data)
internal fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)
internal fun hex(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }
