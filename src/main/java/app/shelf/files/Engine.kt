package app.shelf.files

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.PowerManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.security.KeyStore
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.concurrent.thread
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide state store and work dispatcher of the Android app.
 *
 * Heavy work (network, disk copy) runs on a background thread and publishes its
 * result back on the main thread.
 */
class Engine private constructor(private val context: Context) {

    companion object {
        @Volatile private var instance: Engine? = null

        fun of(context: Context): Engine =
            instance ?: synchronized(this) {
                instance ?: Engine(context.applicationContext).also { instance = it }
            }
    }

    private val main = Handler(Looper.getMainLooper())
    private val prefs = context.getSharedPreferences("shelf", Context.MODE_PRIVATE)
    private val dir = File(context.filesDir, "shelf").apply { mkdirs() }

    private var servers = load("servers.json")
    private var jobs = load("jobs.json")

    private val tasks = ArrayList<Task>()
    private val running = ConcurrentHashMap<String, Task>()
    private val progress = HashMap<String, BackupProgress>()

    /** Holds the CPU awake for the duration of a transfer. Acquired lazily and
     *  only when something is actually running. */
    private var wake: PowerManager.WakeLock? = null

    var changed: () -> Unit = {}

    private fun load(name: String): JSONArray = try {
        JSONArray(File(dir, name).readText())
    } catch (_: Throwable) {
        JSONArray()
    }

    private fun persist() {
        File(dir, "servers.json").writeText(servers.toString())
        File(dir, "jobs.json").writeText(jobs.toString())
    }

    private var queued = false

    fun update() {
        if (queued) return
        queued = true
        main.postDelayed({
            queued = false
            changed()
            serviceChanged()
        }, 100)
    }

    // region Credentials
    /**
     * Passwords are kept in their own store and never appear in the saved
     * server list. They are encrypted with an AES-GCM key held in the Android
     * Keystore.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey("shelf", null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder("shelf", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    private fun password(id: String): String = try {
        val sealed = Base64.decode(prefs.getString(id, null) ?: return "", Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed, 0, 12))
        String(cipher.doFinal(sealed, 12, sealed.size - 12), Charsets.UTF_8)
    } catch (_: Throwable) {
        ""
    }

    private fun store(id: String, password: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val sealed = cipher.iv + cipher.doFinal(password.toByteArray(Charsets.UTF_8))
        prefs.edit().putString(id, Base64.encodeToString(sealed, Base64.NO_WRAP)).apply()
    }

    private fun JSONArray.find(id: String): JSONObject? =
        (0 until length()).map { getJSONObject(it) }.firstOrNull { it.optString("id") == id }

    private val clients = HashMap<String, Dav>()

    private fun dav(id: String): Dav = synchronized(clients) {
        clients[id]?.let { return it }
        val server = servers.find(id) ?: throw DavException("Сервер не найден")
        Dav(server.getString("url"), server.optString("user"), password(id), server.optString("pin"))
            .also { clients[id] = it }
    }

    /** True while any task or backup is running. */
    val busy: Boolean get() = running.isNotEmpty()

    val showHidden: Boolean get() = prefs.getBoolean("hidden", false)
    // endregion

    // region Servers
    fun testServer(args: JSONObject): JSONObject {
        val url = args.optString("url").trim()
        if (!Regex("^https?://[^/\\s]+.*").matches(url)) {
            return JSONObject().put("ok", false).put("message", "Адрес должен начинаться с http:// или https://")
        }
        val password = args.optString("password").ifEmpty {
            args.optString("id").takeIf { it.isNotEmpty() }?.let { password(args.optString("id")) } ?: ""
        }
        return try {
            val free = Dav(url, args.optString("user"), password, args.optString("pin")).check()
            JSONObject().put("ok", true).put("free", free ?: JSONObject.NULL)
        } catch (e: DavException) {
            JSONObject().put("ok", false).put("message", e.message).put("fingerprint", e.fingerprint ?: JSONObject.NULL)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("message", e.message ?: "")
        }
    }

    val account = Account(context, "fileyou")

    /** Invoked after every state change, alongside [changed]. */
    var serviceChanged: () -> Unit = {}

    var hasAccess: () -> Boolean = { true }

    fun signIn(login: String, password: String, invite: String?) {
        val user = account.signIn(login, password, invite)
        val url = account.address.trimEnd('/')
        main.post {
            saveServer(
                JSONObject()
                    .put("id", "hub-account").put("name", "Мой аккаунт")
                    .put("url", url).put("user", user).put("password", password).put("pin", "")
            )
        }
    }

    fun signOut() {
        account.signOut()
        removeServer("hub-account")
    }

    fun saveServer(args: JSONObject): String {
        var url = args.optString("url").trim()
        if (!url.endsWith("/")) url += "/"
        val id = args.optString("id").ifEmpty { UUID.randomUUID().toString() }
        val server = JSONObject()
            .put("id", id)
            .put("name", args.optString("name").ifEmpty { runCatching { URI(url).host }.getOrNull() ?: "" })
            .put("url", url)
            .put("user", args.optString("user"))
            .put("pin", args.optString("pin"))

        val rebuilt = JSONArray()
        var replaced = false
        for (i in 0 until servers.length()) {
            val existing = servers.getJSONObject(i)
            if (existing.optString("id") == id) {
                rebuilt.put(server)
                replaced = true
            } else {
                rebuilt.put(existing)
            }
        }
        if (!replaced) rebuilt.put(server)
        servers = rebuilt

        if (args.optString("password").isNotEmpty()) store(id, args.optString("password"))
        synchronized(clients) { clients.remove(id) }
        persist()
        update()
        return id
    }

    fun removeServer(id: String) {
        servers = JSONArray((0 until servers.length()).map { servers.getJSONObject(it) }.filter { it.optString("id") != id })
        jobs = JSONArray((0 until jobs.length()).map { jobs.getJSONObject(it) }.filter { it.optString("server") != id })
        prefs.edit().remove(id).apply()
        synchronized(clients) { clients.remove(id) }
        persist()
        scheduleAll()
        update()
    }

    fun remoteList(server: String, path: String): JSONObject {
        val (entries, free) = dav(server).list(path)
        val sorted = entries.sortedWith(compareBy({ !it.isDir }, { it.name.lowercase() }))
        return JSONObject()
            .put("path", path)
            .put("free", free ?: JSONObject.NULL)
            .put("entries", JSONArray(sorted.map {
                JSONObject()
                    .put("name", it.name).put("path", it.path).put("dir", it.isDir)
                    .put("size", it.size).put("mtime", it.mtime * 1000)
            }))
    }

    fun remoteMkdir(server: String, path: String) {
        dav(server).mkdir(path)
    }

    fun remoteDelete(server: String, paths: List<String>) {
        paths.forEach { dav(server).delete(it) }
    }

    fun remoteRename(server: String, path: String, name: String) {
        val parent = path.substringBeforeLast('/', "")
        dav(server).move(path, if (parent.isEmpty()) name else "$parent/$name")
    }
    // endregion

    // region Transferring
    private fun begin(kind: String, title: String, total: Long): Task {
        val task = Task(UUID.randomUUID().toString(), kind, title, total)
        tasks.add(0, task)
        running[task.id] = task
        refresh()
        update()
        return task
    }

    private fun end(task: Task, error: Exception?) {
        main.post {
            if (error != null) {
                task.status = if (task.cancelled) "cancelled" else "error"
                task.error = error.message ?: ""
            } else {
                task.status = "done"
                task.done = task.total
            }
            running.remove(task.id)
            refresh()
            update()
            main.postDelayed({ tasks.remove(task); update() }, 20_000)
        }
    }

    private fun refresh() {
        if (running.isNotEmpty()) {
            if (wake == null) {
                wake = context.getSystemService(PowerManager::class.java)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "shelf:work").apply { setReferenceCounted(false) }
            }
            wake?.acquire(6 * 60 * 60 * 1000L)
        } else if (wake?.isHeld == true) {
            wake?.release()
        }
        serviceChanged()
    }

    fun cancel(id: String) {
        running[id]?.cancelled = true
    }

    fun dismissTask(id: String) {
        tasks.removeAll { it.id == id }
        update()
    }

    /** Expands the given paths into files, keeping each one's folder structure
     *  relative to the folder that contains it. */
    private fun filesOf(roots: List<File>): List<Triple<File, String, Long>> {
        val result = ArrayList<Triple<File, String, Long>>()
        for (root in roots) {
            if (root.isFile) {
                result.add(Triple(root, root.name, root.length()))
                continue
            }
            val parent = root.parentFile?.path ?: ""
            root.walkTopDown().filter { it.isFile && !it.toPath().let(Files::isSymbolicLink) }.forEach { file ->
                val relative = file.path.removePrefix("$parent/")
                result.add(Triple(file, relative, file.length()))
            }
        }
        return result
    }

    private fun progressOf(task: Task, before: Long, sent: Long) {
        main.post {
            task.done = before + sent
            update()
        }
    }

    fun upload(server: String, paths: List<String>, to: String) {
        val files = filesOf(paths.map { File(it) })
        if (files.isEmpty()) return
        val title = if (files.size == 1) files[0].second else "Отправка: ${files.size} файлов"
        val task = begin("upload", title, files.sumOf { it.third })
        thread {
            try {
                val dav = dav(server)
                var before = 0L
                for ((file, relative, size) in files) {
                    if (task.cancelled) throw DavException("")
                    val remote = "$to/${relative.substringBeforeLast('/', "")}"
                    val parts = remote.split('/').filter { it.isNotEmpty() }.joinToString("/")
                    if (parts.isNotEmpty()) dav.mkdirs(parts)
                    val path = "${if (parts.isEmpty()) "" else "$parts/"}${file.name}"
                    val start = before
                    dav.upload(file, path, file.lastModified() / 1000) { progressOf(task, start, it) }
                    before += size
                }
                end(task, null)
            } catch (e: Exception) {
                end(task, e)
            }
        }
    }

    fun download(server: String, paths: List<String>, to: String) {
        val task = begin(
            "download",
            if (paths.size == 1) paths[0].substringAfterLast('/') else "Скачивание: ${paths.size}",
            0,
        )
        thread {
            try {
                val dav = dav(server)
                val files = ArrayList<RemoteEntry>()

                fun collect(entry: RemoteEntry) {
                    if (!entry.isDir) {
                        files.add(entry)
                        return
                    }
                    dav.list(entry.path).first.forEach { collect(it) }
                }
                paths.forEach { dav.stat(it)?.let(::collect) }

                main.post { task.total = files.sumOf { it.size }; update() }

                val parents = paths.map { it.substringBeforeLast('/', "") }
                var before = 0L
                for (file in files) {
                    if (task.cancelled) throw DavException("")
                    val base = parents.firstOrNull { file.path.startsWith(if (it.isEmpty()) "" else "$it/") } ?: ""
                    val relative = if (base.isEmpty()) file.path else file.path.removePrefix("$base/")
                    val destination = File(to, relative)
                    if (!destination.canonicalFile.startsWith(File(to).canonicalFile)) {
                        throw DavException("Недопустимый путь: ${file.path}")
                    }
                    val target = Fs.free(destination)
                    val start = before
                    dav.download(file.path, target) { progressOf(task, start, it) }
                    if (file.mtime > 0) target.setLastModified(file.mtime * 1000)
                    before += file.size
                }
                end(task, null)
            } catch (e: Exception) {
                end(task, e)
            }
        }
    }
    // endregion

    // region Backups
    fun saveJob(args: JSONObject) {
        val id = args.optString("id").ifEmpty { UUID.randomUUID().toString() }
        val previous = jobs.find(id)
        val job = JSONObject()
            .put("id", id)
            .put("name", args.optString("name").ifEmpty { "Резервная копия" })
            .put("server", args.optString("server"))
            .put("remote", args.optString("remote").split('/').filter { it.isNotEmpty() }.joinToString("/"))
            .put("sources", args.optJSONArray("sources") ?: JSONArray())
            .put("mirror", args.optBoolean("mirror"))
            .put("daily", args.optBoolean("daily"))
            .put("time", args.optString("time", "03:00"))
            .put("wifiOnly", args.optBoolean("wifiOnly", true))
            .put("charging", args.optBoolean("charging", false))
            .put("lastRun", previous?.optDouble("lastRun", 0.0) ?: 0.0)
            .apply {
                previous?.let { previous ->
                    listOf("report", "errors", "fatal").forEach { if (previous.has(it)) put(it, previous.get(it)) }
                }
            }
        val rebuilt = JSONArray()
        var replaced = false
        for (i in 0 until jobs.length()) {
            val existing = jobs.getJSONObject(i)
            if (existing.optString("id") == id) { rebuilt.put(job); replaced = true } else rebuilt.put(existing)
        }
        if (!replaced) rebuilt.put(job)
        jobs = rebuilt
        persist()
        scheduleAll()
        update()
    }

    fun removeJob(id: String) {
        running[id]?.cancelled = true
        jobs = JSONArray((0 until jobs.length()).map { jobs.getJSONObject(it) }.filter { it.optString("id") != id })
        File(dir, "state-$id.json").delete()
        persist()
        scheduleAll()
        update()
    }

    fun runJob(id: String): Boolean {
        val job = jobs.find(id) ?: return false
        if (running.containsKey(id)) return false
        val sources = job.optJSONArray("sources")?.let { array -> (0 until array.length()).map { array.getString(it) } } ?: emptyList()
        if (sources.isEmpty()) return false

        val task = Task(id, "backup", job.optString("name"), 0L)
        // Registered at once, so a second start of the same job that passed the check above stops here.
        if (running.putIfAbsent(id, task) != null) return false
        main.post { refresh(); update() }

        val report = try {
            Backup(
                dav(job.getString("server")), job.optString("remote"), sources,
                job.optBoolean("mirror"), File(dir, "state-$id.json"),
            ).run({ task.cancelled }) { progress ->
                main.post { this.progress[id] = progress; update() }
            }
        } catch (e: Exception) {
            BackupReport(0, 0, 1, 0, listOf(e.message ?: ""), false, e.message)
        }

        val done = CountDownLatch(1)
        main.post {
            val current = jobs.find(id)
            current?.put("lastRun", System.currentTimeMillis().toDouble())
            current?.put(
                "report",
                JSONObject()
                    .put("uploaded", report.uploaded).put("skipped", report.skipped)
                    .put("failed", report.failed).put("bytes", report.bytes)
                    .put("cancelled", if (report.cancelled) 1 else 0),
            )
            current?.put("errors", JSONArray(report.errors))
            if (report.fatal != null) current?.put("fatal", report.fatal) else current?.remove("fatal")
            running.remove(id)
            progress.remove(id)
            persist()
            refresh()
            update()
            scheduleAll()
            done.countDown()
        }
        done.await()

        return report.fatal == null && !report.cancelled && report.failed == 0
    }

    /** Runs the job on a background thread, so the caller is not blocked. */
    fun startJob(id: String) {
        thread { runJob(id) }
    }

    fun stopJob(id: String) {
        running[id]?.cancelled = true
    }
    // endregion

    // region Schedule
    /**
     * Creates and drops scheduled jobs so the system holds exactly one per job
     * with a daily schedule, and none for jobs that no longer have one.
     */
    fun scheduleAll() {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        val wanted = HashSet<Int>()

        for (i in 0 until jobs.length()) {
            val job = jobs.getJSONObject(i)
            if (!job.optBoolean("daily")) continue
            val jobId = (job.optString("id").hashCode() and 0xFFFF) + 4000
            wanted.add(jobId)

            val parts = job.optString("time", "03:00").split(':').mapNotNull { it.toIntOrNull() }
            if (parts.size != 2) continue

            val now = Calendar.getInstance()
            val next = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, parts[0]); set(Calendar.MINUTE, parts[1]); set(Calendar.SECOND, 0)
            }
            // Ran earlier today already: aim for tomorrow.
            if (job.optDouble("lastRun", 0.0).toLong() >= next.timeInMillis) next.add(Calendar.DAY_OF_YEAR, 1)
            val latency = max(0L, next.timeInMillis - now.timeInMillis)

            val info = JobInfo.Builder(jobId, ComponentName(context, BackupJobService::class.java))
                .setExtras(PersistableBundle().apply { putString("id", job.optString("id")) })
                .setMinimumLatency(latency)
                .setPersisted(true)
                .setRequiredNetworkType(if (job.optBoolean("wifiOnly", true)) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY)
                .setRequiresCharging(job.optBoolean("charging", false))
                .build()
            // A refusal is not fatal: the job can still be run by hand.
            runCatching { scheduler.schedule(info) }
        }

        for (pending in scheduler.allPendingJobs) {
            val owned = pending.id in 4000 until 69536
            if (owned && pending.id !in wanted) scheduler.cancel(pending.id)
        }
    }
    // endregion

    // region Settings and snapshot
    fun set(key: String, value: Any) {
        when (key) {
            "view", "theme", "accent" -> prefs.edit().putString(key, value.toString()).apply()
            "hidden" -> prefs.edit().putBoolean(key, value == true).apply()
            else -> return
        }
        update()
    }

    /** The whole UI state in one JSON object. Passwords are left out and pins
     *  are reduced to a "pinned" flag. */
    fun snapshot(): JSONObject {
        val jobsJson = JSONArray()
        for (i in 0 until jobs.length()) {
            val job = jobs.getJSONObject(i)
            val entry = JSONObject(job.toString()).put("running", running.containsKey(job.optString("id")))
            progress[job.optString("id")]?.let {
                entry.put(
                    "progress",
                    JSONObject()
                        .put("done", it.filesDone).put("total", it.filesTotal)
                        .put("uploaded", it.uploaded).put("bytes", it.bytes).put("current", it.current),
                )
            }
            jobsJson.put(entry)
        }

        val serversJson = JSONArray(
            (0 until servers.length()).map { servers.getJSONObject(it) }.map { server ->
                JSONObject()
                    .put("id", server.optString("id")).put("name", server.optString("name"))
                    .put("url", server.optString("url")).put("user", server.optString("user"))
                    .put("pinned", server.optString("pin").isNotEmpty())
                    .put("account", server.optString("id") == "hub-account")
            },
        )

        return JSONObject()
            .put("servers", serversJson)
            .put("backups", jobsJson)
            .put("account", account.login ?: JSONObject.NULL)
            .put("hubReady", account.ready)
            .put("tasks", JSONArray(tasks.filter { it.kind != "backup" }.map {
                JSONObject()
                    .put("id", it.id).put("kind", it.kind).put("title", it.title)
                    .put("done", it.done).put("total", it.total).put("status", it.status).put("error", it.error)
            }))
            .put(
                "settings",
                JSONObject()
                    .put("accent", prefs.getString("accent", ""))
                    .put("theme", prefs.getString("theme", "system"))
                    .put("hidden", showHidden)
                    .put("view", prefs.getString("view", "list"))
                    // Always false on Android.
                    .put("launchAtLogin", false),
            )
            .put("platform", "android")
            .put("storage", hasAccess())
    }

    /** The most relevant status line, or null when nothing is going on. */
    fun headline(): String? {
        tasks.firstOrNull { it.status == "active" }?.let { task ->
            val done = progress[task.id]
            return if (task.kind == "backup" && done != null) "${done.filesDone}/${done.filesTotal} файлов"
            else "${task.title} — ${if (task.total > 0) task.done * 100 / task.total else 0}%"
        }
        running.values.firstOrNull { it.kind == "backup" }?.let { task ->
            val done = progress[task.id]
            return "Резервная копия: ${done?.let { "${it.filesDone}/${it.filesTotal}" } ?: ""}"
        }
        return null
    }
    // endregion
}
