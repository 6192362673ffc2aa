/*
 * Runs servers, remote files, transfers and backups through the bridge against a local WebDAV
 * server that accepts user "ann" with password "pw". Servers are tested, saved, retested by id and
 * removed, and removing a server also removes its backups. Uploads and downloads copy whole trees.
 * A 300-file upload is caught while running, shown in the foreground notification and then
 * cancelled. Backups are scheduled with `JobScheduler`, run on demand, run twice at once, and run
 * by `BackupJobService`, which uploads only what changed. `stop` shuts the server after each test.
 */
package app.shelf.files

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Environment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.FutureTask
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DavServer
import stubs.Host
import stubs.args

/** Servers, remote files, transfers and backups, through the bridge against a real WebDAV server. */
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val folder = Files.createTempDirectory("dav").toFile()
    private val dav = DavServer(folder, "ann", "pw")
    private val host = Host()
    private val storage = Environment.getExternalStorageDirectory()

    private fun names(listing: JSONObject) = listing.getJSONArray("entries").let { e -> (0 until e.length()).map { e.getJSONObject(it).getString("name") } }
    private fun state() = host.call("state").json()
    /**
     * Returns the new server's id without its JSON quotes.
     */
    private fun save() = host.call("servers.save", args("name" to "NAS", "url" to dav.url, "user" to "ann", "password" to "pw")).value.trim('"')
    /**
     * Each tree holds two files, "a.txt" and "sub/b.txt", which is where the backup's upload count
     * of 2 comes from.
     */
    private fun tree(name: String) = File(storage, name).apply {
        File(this, "sub").mkdirs()
        File(this, "a.txt").writeText("alpha")
        File(this, "sub/b.txt").writeText("beta")
    }

    @After fun stop() = dav.stop()

    @Test
    fun servers() {
        // A failed server test is still a successful call; the outcome is in "ok" and "message" of
        // the reply.
        val wrong = host.call("servers.test", args("url" to dav.url, "user" to "ann", "password" to "no")).json()
        assertFalse(wrong.getBoolean("ok"))
        assertEquals("Неверный логин или пароль", wrong.getString("message"))
        assertTrue(host.call("servers.test", args("url" to dav.url, "user" to "ann", "password" to "pw")).json().getBoolean("ok"))

        val id = save()
        assertEquals(id, state().getJSONArray("servers").getJSONObject(0).getString("id"))
        // A saved server is tested again by its id, with its stored password.
        assertTrue(host.call("servers.test", args("id" to id, "url" to dav.url, "user" to "ann")).json().getBoolean("ok"))
        host.call("backup.save", args("server" to id, "sources" to JSONArray().put(storage.path)))
        host.call("servers.remove", args("id" to id))
        assertEquals(0, state().getJSONArray("servers").length())
        // The backup that pointed at the removed server is gone with it.
        assertEquals(0, state().getJSONArray("backups").length())
    }

    @Test
    fun remoteFiles() {
        val id = save()
        host.call("remote.mkdir", args("server" to id, "path" to "box"))
        host.call("remote.rename", args("server" to id, "path" to "box", "name" to "crate"))
        assertEquals(listOf("crate"), names(host.call("remote.list", args("server" to id, "path" to "")).json()))
        host.call("remote.delete", args("server" to id, "paths" to JSONArray().put("crate")))
        assertEquals(emptyList<String>(), names(host.call("remote.list", args("server" to id, "path" to "")).json()))
    }

    @Test
    fun transfers() {
        val id = save()
        val up = tree("up")
        // The uploaded folder keeps its name under the target, so "up" lands at "in/up".
        host.call("transfer.upload", args("server" to id, "paths" to JSONArray().put(up.path), "to" to "in"))
        val task = state().getJSONArray("tasks").getJSONObject(0)
        assertEquals("done", task.getString("status"))
        assertEquals("beta", File(folder, "in/up/sub/b.txt").readText())

        val down = File(storage, "down")
        host.call("transfer.download", args("server" to id, "paths" to JSONArray().put("in/up"), "to" to down.path))
        assertEquals("beta", File(down, "up/sub/b.txt").readText())
        assertEquals("alpha", File(down, "up/a.txt").readText())

        // Three hundred files take long enough that, with `settle` off, the task is still running
        // when the state is read.
        val many = File(storage, "many").apply { mkdirs(); repeat(300) { File(this, "f$it").writeText("x") } }
        host.call("transfer.upload", args("server" to id, "paths" to JSONArray().put(many.path), "to" to ""), settle = false)
        val running = host.call("state", settle = false).json().getJSONArray("tasks").getJSONObject(0).getString("id")
        // The foreground service runs while the task does and shows the headline.
        val service = host.services.getValue(WorkService::class.java.name).get()
        val shown = shadowOf(service).lastForegroundNotification.extras.getString("android.text")!!
        // The notification text holds the file count, 300, and a percentage.
        assertTrue(shown, shown.matches(Regex("Отправка: 300 файлов — \\d+%")))
        host.call("task.cancel", args("id" to running), settle = false)
        // `settle` waits until the engine has no headline, so the cancelled task has stopped.
        host.settle()
        assertEquals("cancelled", state().getJSONArray("tasks").getJSONObject(0).getString("status"))
        host.call("task.dismiss", args("id" to running))
        // Dismissing removes the task from the list.
        assertFalse(state().getJSONArray("tasks").toString().contains(running))
    }

    @Test
    fun backups() {
        val id = save()
        val up = tree("photos")
        host.call("backup.save", args("name" to "Фото", "server" to id, "remote" to "/bk/", "sources" to JSONArray().put(up.path),
            "daily" to true, "time" to "03:00", "wifiOnly" to false))
        val job = state().getJSONArray("backups").getJSONObject(0)
        // Saving a daily backup schedules exactly one job, whose extras carry the backup's id.
        val pending = host.app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(job.getString("id"), pending.extras.getString("id"))

        host.call("backup.run", args("id" to job.getString("id")))
        val report = state().getJSONArray("backups").getJSONObject(0).getJSONObject("report")
        // Both files of the tree are uploaded, under the remote folder plus the source folder's
        // name: "bk/photos".
        assertEquals(2, report.getInt("uploaded"))
        assertEquals("beta", File(folder, "bk/photos/sub/b.txt").readText())
        // Run today: the next run is tomorrow at 03:00.
        val next = host.app.getSystemService(JobScheduler::class.java).allPendingJobs.single().minLatencyMillis
        // After a run today, the next 03:00 lies more than 0 ms and at most 24 hours ahead.
        assertTrue(next in 1..24 * 3600_000L)
        // A manual start while the scheduled run begins: the same job runs once.
        val starts = List(2) { FutureTask { Engine.of(host.app).runJob(job.getString("id")) }.also { Thread(it).start() } }
        Thread.sleep(300)
        // The test turns the main looper until both starts have finished.
        host.turn { starts.all { it.isDone } }
        assertEquals(listOf(false, true), starts.map { it.get() }.sorted())

        // The scheduler runs the daily job through BackupJobService.
        File(up, "c.txt").writeText("gamma")
        // The last run time is kept so the test can tell when the job's run has ended.
        val last = state().getJSONArray("backups").getJSONObject(0).getDouble("lastRun")
        val service = Robolectric.buildService(BackupJobService::class.java).create().get()
        // `onStartJob` answers true, so the backup goes on after it returns.
        assertTrue(service.onStartJob(JobParameters(null, null, pending.id, pending.extras, null, null, 0,
            false, false, false, null, null, null)))
        host.turn { state().getJSONArray("backups").getJSONObject(0).getDouble("lastRun") != last }
        val second = state().getJSONArray("backups").getJSONObject(0).getJSONObject("report")
        // Only the new "c.txt" is uploaded, and the two unchanged files are skipped.
        assertEquals(1 to 2, second.getInt("uploaded") to second.getInt("skipped"))
        assertEquals("gamma", File(folder, "bk/photos/c.txt").readText())
        host.call("backup.remove", args("id" to job.getString("id")))
        // Removing the backup cancels its scheduled job.
        assertTrue(host.app.getSystemService(JobScheduler::class.java).allPendingJobs.isEmpty())
    }
}
