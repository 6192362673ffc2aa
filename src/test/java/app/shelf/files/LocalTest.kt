/*
 * Drives the app's local file jobs through the bridge against Robolectric's external storage:
 * places and listings, the hidden-files setting, the recent and APK views, thumbnails, search,
 * opening and sharing, folder and file changes, and all-files access. It also covers the settings,
 * the theme colour and the system Back. Each test builds a fresh `Host`, so every test starts a
 * new app. Results come back as JSON text, and the helpers pull names out in order, because order
 * is part of the checks.
 */
package app.shelf.files

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.View
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host
import stubs.args

/** The local jobs, from the start, through the bridge. */
@RunWith(RobolectricTestRunner::class)
class LocalTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own `Host`.
     */
    private val host = Host()
    private val root = Environment.getExternalStorageDirectory()

    private fun call(method: String, vararg pairs: Pair<String, Any>) =
        host.call(method, args(*pairs))
    private fun paths(vararg files: File) = JSONArray(files.map { it.path })
    private fun names(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it).getString("name") }
    private fun list(dir: Any) = call("fs.list", "path" to dir.toString()).json()
    /**
     * Makes the parent folders, writes `text` (one "x" by default) and returns the file.
     */
    private fun file(path: String, text: String = "x") = File(root, path).apply { parentFile!!.mkdirs(); writeText(text) }
    /**
     * Checks that the call failed and strips the JSON quotes from its message.
     */
    private fun message(reply: Host.Reply) = reply.also { assertFalse(it.ok) }.value.trim('"')

    @Test
    fun browse() {
        File(root, "Download").mkdirs()
        // "Загрузки" is listed only because the Download folder exists, after the storage place.
        assertEquals(listOf("Память", "Загрузки"), names(host.call("fs.places").let { JSONArray(it.value) }))
        file("Docs/b.txt", "hello")
        file("Docs/.hidden")
        File(root, "Docs/a").mkdirs()
        val docs = list(File(root, "Docs"))
        // ".hidden" is left out while the hidden setting is off.
        assertEquals(listOf("a", "b.txt"), names(docs.getJSONArray("entries")))
        assertEquals(root.path, docs.getString("parent"))
        assertTrue(docs.getLong("free") > 0)
        call("set", "key" to "hidden", "value" to true)
        // With hidden files shown, folder "a" still comes before ".hidden", though a plain name
        // sort would put the dot first, so folders are listed ahead of files.
        assertEquals(listOf("a", ".hidden", "b.txt"), names(list(File(root, "Docs")).getJSONArray("entries")))

        file("Download/app.apk").setLastModified(1_000_000)
        file("Download/new.txt").setLastModified(2_000_000)
        file(".cache/c.txt")
        file("Download/empty.txt", "")
        // The recent view is newest first: "b.txt" (written now), "new.txt" (2,000,000 ms),
        // "app.apk" (1,000,000 ms). It leaves out ".hidden", a file under ".cache" and the empty
        // "empty.txt".
        assertEquals(listOf("b.txt", "new.txt", "app.apk"), names(list("@recent").getJSONArray("entries")))
        assertEquals(listOf("app.apk"), names(list("@apk").getJSONArray("entries")))

        val png = File(root, "Pictures/p.png").apply { parentFile!!.mkdirs() }
        // A 200×200 PNG is written so that a real image file exists to be thumbnailed.
        png.outputStream().use { Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val thumb = host.thumb(png.path, 64)!!
        // A thumbnail comes back as JPEG whatever the source format, and is not empty.
        assertEquals("image/jpeg", thumb.first)
        assertTrue(thumb.second > 0)
        assertNull(host.thumb(file("Docs/b.txt").path, 64))
        // The same PNG copied into the app's own files folder gets no thumbnail.
        assertNull(host.thumb(File(host.app.filesDir, "p.png").also { png.copyTo(it) }.path, 64))
    }

    @Test
    fun search() {
        file("A/Report.TXT")
        file("A/sub/my report.doc")
        file("A/.secret/report.txt")
        val found = JSONArray(call("fs.search", "path" to File(root, "A").path, "query" to "rEpOrT").value)
        assertEquals(setOf("Report.TXT", "my report.doc"), names(found).toSet())
        assertEquals("[]", call("fs.search", "path" to root.path, "query" to "").value)
    }

    @Test
    fun openAndShare() {
        assertTrue(call("fs.open", "path" to file("Docs/t.txt").path).ok)
        val view = host.started().last()
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The file goes out as a content URI of the app's provider, with read permission granted,
        // not as a file path.
        assertEquals("content" to "app.shelf.files.files", view.data!!.scheme to view.data!!.authority)
        assertEquals("text/plain", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        val apk = file("Download/a.apk")
        // Without install permission, opening an APK fails with a message and opens the
        // unknown-sources settings; once the package manager allows installs, the same call opens
        // the APK with its package type.
        assertEquals("Разрешите установку из Fileyou и нажмите на файл ещё раз", message(call("fs.open", "path" to apk.path)))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.started().last().action)
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        call("fs.open", "path" to apk.path)
        assertEquals("application/vnd.android.package-archive", host.started().last().type)

        // Two files are shared through a chooser that wraps a send carrying two streams; a folder
        // is refused.
        call("fs.share", "paths" to paths(file("Docs/t.txt"), file("Docs/u.txt")))
        val chooser = host.started().last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
        assertEquals("Можно поделиться только файлами, не папками", message(call("fs.share", "paths" to paths(File(root, "Docs")))))
    }

    @Test
    fun manage() {
        val docs = File(root, "Docs").apply { mkdirs() }
        call("fs.mkdir", "path" to docs.path, "name" to "New")
        assertTrue(File(docs, "New").isDirectory)
        file("Docs/a.txt")
        // Renaming onto an existing name fails and leaves "b.txt" in place, so the next rename
        // still finds it.
        assertEquals("Файл с таким именем уже есть", message(call("fs.rename", "path" to file("Docs/b.txt").path, "name" to "a.txt")))
        call("fs.rename", "path" to File(docs, "b.txt").path, "name" to "c.txt")
        assertTrue(File(docs, "c.txt").exists())
        call("fs.copy", "paths" to paths(File(docs, "a.txt")), "to" to docs.path)
        // Copying into the same folder gives the copy the name "a 2.txt", so the original is kept.
        assertTrue(File(docs, "a 2.txt").exists())
        // With "move" set, the source is gone after the copy.
        call("fs.copy", "paths" to paths(File(docs, "c.txt")), "to" to File(docs, "New").path, "move" to true)
        assertTrue(File(docs, "New/c.txt").exists() && !File(docs, "c.txt").exists())
        assertEquals("Папку нельзя поместить внутрь неё самой",
            message(call("fs.copy", "paths" to paths(docs), "to" to File(docs, "New").path)))
        // After the trash call, "New" is no longer in Docs.
        call("fs.trash", "paths" to paths(File(docs, "New")))
        assertFalse(File(docs, "New").exists())
    }

    @Test
    fun storageAccessSettingsAndBack() {
        // The Host starts with all-files access refused, so the state reports no storage.
        assertFalse(host.call("state").json().getBoolean("storage"))
        call("perm.request")
        val settings = host.started().last()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION to "package:app.shelf.files",
            settings.action to settings.data.toString())
        // The user allows access and the activity comes back; on resume the app pushes a state
        // script with storage true.
        host.grant()
        assertTrue(host.scripts.last().contains("\"storage\":true"))

        call("set", "key" to "theme", "value" to "dark")
        call("set", "key" to "accent", "value" to "#ff8800")
        call("set", "key" to "view", "value" to "grid")
        // The settings are compared as a string, so key order and the defaults for "hidden" and
        // "launchAtLogin" are part of the check.
        assertEquals("""{"accent":"#ff8800","theme":"dark","hidden":false,"view":"grid","launchAtLogin":false}""",
            host.call("state").json().getJSONObject("settings").toString())
        assertTrue(call("theme", "background" to "#112233", "dark" to true).ok)
        // This local `root` hides the storage field, so the listing below uses `this.root`.
        val root = host.web.parent as View
        assertEquals(Color.parseColor("#112233"), (root.background as ColorDrawable).color)
        assertFalse(call("theme", "background" to "blue-ish").ok)

        // Listing Docs gives the Host a parent to go to: the first Back goes up and keeps the app
        // in front, and the second, from the top of storage, sends the app to the back.
        list(File(this.root, "Docs").apply { mkdirs() })
        assertTrue(host.back())
        assertFalse(host.back())
    }
}
