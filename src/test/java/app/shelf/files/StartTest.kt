package app.shelf.files

import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsOnThePageAndAnswersItsCalls() {
        val host = Host()
        assertEquals("https://appassets.androidplatform.net/assets/web/index.html",
            org.robolectric.Shadows.shadowOf(host.web).lastLoadedUrl)
        assertTrue(host.scripts.any { it.startsWith("window.__shelf && window.__shelf(\"state\"") })

        val state = host.call("state").json()
        assertEquals("android", state.getString("platform")); println(state)
        val places = host.call("fs.places").value
        assertTrue(places, places.contains("Память"))

        val dir = File(Environment.getExternalStorageDirectory(), "Docs").apply { mkdirs() }
        File(dir, "b.txt").writeText("hello")
        File(dir, "a").mkdir()
        val list = host.call("fs.list", """{"path":"${dir.path}"}""").json()
        val entries = list.getJSONArray("entries")
        assertEquals(listOf("a", "b.txt"), (0 until entries.length()).map { entries.getJSONObject(it).getString("name") })
        assertEquals(5L, entries.getJSONObject(1).getLong("size"))
    }
}
