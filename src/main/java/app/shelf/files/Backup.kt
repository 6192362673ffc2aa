/*
 * Copies local source folders to a remote Dav tree, one remote folder per source, skipping files
 * the server already has and a JSON journal says are unchanged. Each folder is handled
 * depth-first: list the remote folder (creating it if missing), upload changed files on a
 * three-thread pool and wait, recurse into subfolders, then optionally delete remote extras.
 * Counters, errors and the journal are shared with worker threads under lock. A fatal message
 * stops all further work, and the journal is saved every 100 uploads and at the end.
 */
package app.shelf.files

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Ошибки, при которых продолжать задание бессмысленно. */
internal val FATAL = setOf("Неверный логин или пароль", "На сервере не хватает места", "Сертификат сервера не подтверждён", "Сервер не отвечает", "Сервер с таким адресом не найден")

class Backup(
    private val dav: Dav,
    private val remote: String,
    private val sources: List<String>,
    private val mirror: Boolean,
    private val stateFile: File,
) {
    // Путь → [размер, mtime в секундах] уже отправленных файлов.
    private val state = runCatching { JSONObject(stateFile.readText()) }.getOrElse { JSONObject() }
    /**
     * Guards the counters, errors, state and save.
     */
    private val lock = Any()
    private var total = 0
    private var seen = 0
    private var uploaded = 0
    private var skipped = 0
    private var failed = 0
    private var bytes = 0L
    private var sinceSave = 0
    private val errors = ArrayList<String>()

    /**
     * Volatile because workers and the walk read it without the lock; fail sets it only once.
     */
    @Volatile
    private var fatal: String? = null

    /**
     * Platform metadata and the program's own partial or hidden files; count uses the same filter,
     * so total matches what seen can reach.
     */
    private fun ignored(f: File) =
        f.name == ".DS_Store" || f.name == "Thumbs.db" ||
            f.name.endsWith(".shelf-part") || f.name.startsWith(".shelf-")

    /**
     * An unreadable folder counts as empty, symlinks are never followed, and name order keeps runs
     * predictable.
     */
    private fun listing(dir: File): List<File> =
        (dir.listFiles() ?: emptyArray())
            .filter { !ignored(it) && !Files.isSymbolicLink(it.toPath()) }
            .sortedBy { it.name }

    private fun count(dir: File): Int =
        listing(dir).sumOf { if (it.isDirectory) count(it) else 1 }

    /**
     * The JSON goes to a sibling .tmp file first and is then renamed over stateFile instead of
     * being written in place.
     */
    private fun save() {
        synchronized(lock) {
            val tmp = File(stateFile.path + ".tmp")
            tmp.writeText(state.toString())
            tmp.renameTo(stateFile)
            sinceSave = 0
        }
    }

    /**
     * total is counted up front as the progress denominator; the finally block stops the pool and
     * saves the journal even on exceptions or cancellation.
     */
    fun run(cancelled: () -> Boolean, progress: (BackupProgress) -> Unit): BackupReport {
        val pool = Executors.newFixedThreadPool(3)
        try {
            for (root in sources.map(::File)) {
                if (root.isDirectory) total += count(root)
            }
            // Под одинаковыми именами не тереть папки друг друга.
            val taken = HashSet<String>()
            for (root in sources.map(::File)) {
                if (cancelled() || fatal != null) break
                if (!root.isDirectory) {
                    synchronized(lock) { errors.add("Нет папки ${root.path}") }
                    continue
                }
                // Duplicate root names get suffixes: three roots named DCIM map to "DCIM", "DCIM
                // 2" and "DCIM 3".
                var name = root.name.ifEmpty { "Память" }
                var n = 2
                while (!taken.add(name)) { name = "${root.name} $n"; n++ }
                walk(root, join(remote, name), pool, cancelled, progress)
            }
        } finally {
            pool.shutdownNow()
            save()
        }
        // Up to 100 errors are collected, but only the first 30 are reported.
        return BackupReport(uploaded, skipped, failed, bytes, errors.take(30), cancelled(), fatal)
    }

    /**
     * Example: join("backup/", "/DCIM") joins to "backup///DCIM", collapses to "backup/DCIM" and
     * trims nothing further.
     */
    private fun join(a: String, b: String) =
        listOf(a, b).filter { it.isNotEmpty() }.joinToString("/").replace(Regex("/+"), "/").trim('/')

    /**
     * A missing message becomes "ошибка"; the first message listed in FATAL becomes fatal, ending
     * the walks and pending jobs.
     */
    private fun fail(what: String, e: Exception) {
        val msg = e.message ?: "ошибка"
        synchronized(lock) {
            failed++
            if (errors.size < 100) errors.add("$what: $msg")
            if (msg in FATAL && fatal == null) fatal = msg
        }
    }

    private fun walk(
        dir: File,
        remoteDir: String,
        pool: ExecutorService,
        cancelled: () -> Boolean,
        progress: (BackupProgress) -> Unit,
    ) {
        if (cancelled() || fatal != null) return
        val here = listing(dir)
        // Only the "not found" message leads to creating the folder and treating it as empty; any
        // other error abandons this folder and its subfolders.
        val existing: Map<String, RemoteEntry> = try {
            dav.list(remoteDir).first.associateBy { it.name }
        } catch (e: DavException) {
            if (e.message != "Не найдено на сервере") return fail(remoteDir, e)
            try { dav.mkdirs(remoteDir) } catch (e2: Exception) { return fail(remoteDir, e2) }
            emptyMap()
        } catch (e: Exception) {
            return fail(remoteDir, e)
        }

        val jobs = ArrayList<java.util.concurrent.Callable<Unit>>()
        for (f in here.filter { it.isFile }) {
            val size = f.length()
            val mtime = f.lastModified() / 1000
            val key = f.path
            val hit = existing[f.name]
            // Пропускаем, если на сервере тот же размер, а журнал не говорит об изменениях.
            val log = state.optJSONArray(key)
            // Example: a 2048-byte file with journal [2048, 500] and current mtime 560 is uploaded
            // again even though the remote size matches.
            if (hit != null && !hit.isDir && hit.size == size &&
                (log == null || (log.optLong(0) == size && log.optLong(1) == mtime))
            ) {
                // A matching file without a journal entry is recorded here, so later runs compare
                // its mtime too.
                synchronized(lock) { skipped++; seen++; state.put(key, JSONArray(listOf(size, mtime))) }
                report(progress, f.name)
                continue
            }
            jobs.add(java.util.concurrent.Callable {
                if (cancelled() || fatal != null) return@Callable
                // До трёх попыток с нарастающей паузой.
                var lastError: Exception? = null
                // Attempts wait 0, 1 and 3 seconds; cancellation is checked before each wait.
                for (delay in longArrayOf(0, 1000, 3000)) {
                    if (cancelled() || fatal != null) return@Callable
                    Thread.sleep(delay)
                    try {
                        // A file deleted since listing ends the job without counting it anywhere.
                        if (!f.exists()) return@Callable
                        dav.upload(f, join(remoteDir, f.name), mtime)
                        // В журнал — только если файл не менялся во время отправки.
                        if (f.length() == size && f.lastModified() / 1000 == mtime) {
                            synchronized(lock) { state.put(key, JSONArray(listOf(size, mtime))) }
                        }
                        // Workers trigger the periodic save themselves once 100 uploads
                        // accumulate.
                        val pending = synchronized(lock) { uploaded++; bytes += size; seen++; ++sinceSave }
                        if (pending >= 100) save()
                        report(progress, f.name)
                        return@Callable
                    } catch (e: Exception) {
                        lastError = e
                        // Окончательный отказ сервера повторять бессмысленно.
                        if (e is DavException && e.message in FATAL + "Сервер не разрешил это действие") break
                    }
                }
                // Reached only after at least one caught exception, so lastError is set.
                synchronized(lock) { seen++ }
                fail(key, lastError!!)
                report(progress, f.name)
                return@Callable
            })
        }
        // Blocks until this folder's jobs finish; each job records its own failures, so exceptions
        // from get are ignored.
        pool.invokeAll(jobs).forEach { runCatching { it.get() } }

        for (d in here.filter { it.isDirectory }) {
            walk(d, join(remoteDir, d.name), pool, cancelled, progress)
        }

        // Runs after subfolders are done; any remote name absent locally is deleted, including
        // ignored names like .DS_Store, except partial uploads. A local folder that can't be listed
        // is not mirrored, so its remote copy stays.
        if (mirror && dir.list() != null && !cancelled() && fatal == null) {
            val local = here.map { it.name }.toSet()
            for (rf in existing.values.filter { it.name !in local && !it.name.endsWith(".shelf-part") }) {
                try { dav.delete(rf.path) } catch (e: Exception) { fail(rf.path, e) }
            }
        }
    }

    /**
     * The snapshot is taken under lock, but the callback runs outside it, possibly on a pool
     * thread.
     */
    private fun report(progress: (BackupProgress) -> Unit, current: String) {
        progress(synchronized(lock) { BackupProgress(seen, total, uploaded, bytes, current) })
    }
}
