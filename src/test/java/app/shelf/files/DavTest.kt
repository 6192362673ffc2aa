/*
 * Exercises `Dav` directly against a local WebDAV server on a temp folder. One test lists,
 * creates, uploads, downloads, moves and deletes under names with spaces and "+". Another serves a
 * chunked reply that stops mid-chunk from a raw socket. A third reaches an HTTPS server whose
 * certificate is refused until its fingerprint is pinned. Each test stops its own server.
 */
package app.shelf.files

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.DavServer

class DavTest {
    private val folder = Files.createTempDirectory("dav").toFile()
    private val local = Files.createTempDirectory("local").toFile()

    /**
     * If the block throws nothing, `null as DavException` throws, so the test fails there too.
     */
    private fun fails(block: () -> Unit): DavException =
        runCatching(block).exceptionOrNull() as DavException

    @Test
    fun listsCreatesCopiesAndRemoves() {
        val server = DavServer(folder, "ann", "pw")
        val dav = Dav(server.url, "ann", "pw")
        // The space and "+" in names check that paths are encoded so "+" is not read as a space.
        File(folder, "a b+c/sub").mkdirs()
        File(folder, "a b+c/one two+.txt").writeText("12345")

        val (entries, _) = dav.list("a b+c")
        val byName = entries.associateBy { it.name }
        assertEquals(setOf("sub", "one two+.txt"), byName.keys)
        assertTrue(byName.getValue("sub").isDir)
        val file = byName.getValue("one two+.txt")
        assertEquals("a b+c/one two+.txt", file.path.trim('/'))
        assertEquals(5L, file.size)
        assertTrue(file.mtime > 0)

        dav.mkdirs("a b+c/x/y")
        assertTrue(File(folder, "a b+c/x/y").isDirectory)
        // `mkdir` on a folder that `mkdirs` already made is refused with a message.
        assertEquals("Папка уже есть или нет родительской папки", fails { dav.mkdir("a b+c/x") }.message)

        // Byte i holds i mod 256, so a byte lost, added or shifted anywhere in the 70,000 shows in
        // the comparison.
        val source = File(local, "f.bin").apply { writeBytes(ByteArray(70_000) { it.toByte() }) }
        // A first upload of three bytes makes the second one an overwrite of an existing file.
        dav.upload(File(local, "old").apply { writeText("old") }, "a b+c/x/f.bin", 0)
        dav.upload(source, "a b+c/x/f.bin", source.lastModified())
        val back = File(local, "back.bin")
        dav.download("a b+c/x/f.bin", back)
        assertArrayEquals(source.readBytes(), back.readBytes())

        dav.move("a b+c/x/f.bin", "a b+c/x/g.bin")
        assertEquals(listOf("g.bin"), dav.list("a b+c/x").first.filter { !it.isDir }.map { it.name })
        dav.delete("a b+c/x")
        assertTrue(!File(folder, "a b+c/x").exists())

        assertEquals("Неверный логин или пароль", fails { Dav(server.url, "ann", "no").list("") }.message)
        server.stop()
    }

    @Test
    fun keepsNoDownloadCutMidChunk() {
        // The raw server reads the request up to its blank line, then sends a 5-byte chunk "hello"
        // and a chunk announcing 9 bytes with only "wor" before `use` closes the socket.
        val socket = java.net.ServerSocket(0)
        kotlin.concurrent.thread {
            socket.accept().use { s ->
                val input = s.getInputStream().bufferedReader()
                while (input.readLine().isNotEmpty()) Unit
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n9\r\nwor".toByteArray())
            }
        }
        val dest = File(local, "cut.txt")
        assertEquals("Нет связи с сервером", fails { Dav("http://localhost:${socket.localPort}/", "ann", "pw").download("cut.txt", dest) }.message)
        // After the cut reply, the destination file must not exist, not even in part.
        assertTrue(!dest.exists())
        socket.close()
    }

    @Test
    fun pinsAnUntrustedCertificate() {
        val server = DavServer(folder, "ann", "pw", https = true)
        val refused = fails { Dav(server.url, "ann", "pw").list("") }
        assertEquals("Сертификат сервера не подтверждён", refused.message)
        // The refusal carries the certificate's fingerprint, which equals the server's pin;
        // passing it to `Dav` lets the same listing through.
        assertEquals(server.pin, refused.fingerprint)
        Dav(server.url, "ann", "pw", server.pin!!).list("")
        server.stop()
    }
}
