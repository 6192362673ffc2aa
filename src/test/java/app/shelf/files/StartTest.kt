/*
 * Runs `Start` with the file named by "shelf.input" as its input: each line holds a bridge method
 * and, optionally, JSON arguments. The test captures what `Start` prints. The first printed line
 * is the state pushed to the page. Replies are numbered 1, 2, 3 in the order of the input lines,
 * and each is checked by its JSON.
 */
package app.shelf.files

import android.os.Environment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Start

/** The README's start with three lines: the app starts on its page and answers the page's calls. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsOnThePageAndAnswersItsCalls() {
        val dir = File(Environment.getExternalStorageDirectory(), "Docs").apply { mkdirs() }
        File(dir, "b.txt").writeText("hello")
        File(dir, "a").mkdir()
        val lines = File.createTempFile("lines", ".txt").apply {
            // The three lines ask for the state, the places and the listing of Docs, so they
            // become replies 1, 2 and 3.
            writeText("state\nfs.places\nfs.list {\"path\":\"${dir.path}\"}\n")
        }
        System.setProperty("shelf.input", lines.path)
        val out = ByteArrayOutputStream()
        val console = System.out
        // An auto-flushing UTF-8 stream keeps the Cyrillic names intact in the capture.
        System.setOut(PrintStream(out, true, "UTF-8"))
        // The console is restored even when `run` throws.
        try { Start().run() } finally { System.setOut(console) }

        val printed = out.toString("UTF-8").lines()
        assertTrue(printed[0].startsWith("window.__shelf && window.__shelf(\"state\", {"))
        // Finds the one successful reply with this id and strips its wrapper down to the JSON.
        fun reply(id: Int) = printed.single { it.startsWith("window.__shelfReply($id, true, ") }
            .removePrefix("window.__shelfReply($id, true, ").removeSuffix(")")
        assertEquals("android", JSONObject(reply(1)).getString("platform"))
        assertEquals("Память", JSONArray(reply(2)).getJSONObject(0).getString("name"))
        val entries = JSONObject(reply(3)).getJSONArray("entries")
        // The folder "a" comes before the file "b.txt".
        assertEquals(listOf("a", "b.txt"), (0 until entries.length()).map { entries.getJSONObject(it).getString("name") })
    }
}
