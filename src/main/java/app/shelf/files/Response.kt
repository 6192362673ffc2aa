/*
 * Holder for a status, headers, a body stream and its close callback.
 */
package app.shelf.files

import java.io.InputStream

internal class Response(
    val status: Int,
    val headers: Map<String, String>,
    val body: InputStream,
    val close: () -> Unit,
)
