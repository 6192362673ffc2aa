/*
 * Provides storage operations that return JSON or throw: sidebar places, folder listings, name
 * search, and create, rename, delete, copy and move. Real folder listings and the virtual paths
 * "@recent" and "@apk" all return an object with path, parent and entries, and each entry is built
 * by entry. Virtual listings query MediaStore through the shared context, while every other call
 * works from root. Failures come out as Failure carrying a message meant for the user.
 */
package app.shelf.files

import android.annotation.SuppressLint
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

/** Работа с файловой системой через File API. */
object Fs {

    @SuppressLint("StaticFieldLeak")
    lateinit var context: Context
    /**
     * Evaluated on each access, so it always reflects the current primary external storage
     * directory.
     */
    val root: File get() = Environment.getExternalStorageDirectory()

    /** Боковая панель: корень памяти + стандартные папки + флешка, которые реально есть */
    fun places(context: Context): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        fun add(name: String, icon: String, dir: File) {
            // A folder is added only if it exists, so missing standard folders never appear in the
            // panel.
            if (dir.isDirectory) out += JSONObject()
                .put("name", name).put("icon", icon).put("path", dir.path)
        }
        add("Память", "smartphone", root)
        add("Фото и видео", "photo_camera", File(root, "DCIM"))
        add("Загрузки", "download", File(root, "Download"))
        add("Изображения", "image", File(root, "Pictures"))
        add("Видео", "movie", File(root, "Movies"))
        add("Музыка", "music_note", File(root, "Music"))
        add("Документы", "description", File(root, "Documents"))
        // Index 0 is the primary volume, so drop(1) leaves the removable ones. Entries can be null
        // for an unavailable volume. Cutting at "/Android/" turns
        // "/storage/X/Android/data/pkg/files" into the volume root "/storage/X".
        context.getExternalFilesDirs(null).drop(1).forEach { f ->
            val drive = f?.path?.substringBefore("/Android/")?.let(::File)
            if (drive != null && drive.isDirectory) add("Карта памяти", "sd_card", drive)
        }
        return out
    }

    private fun entry(f: File) = JSONObject()
        .put("name", f.name)
        .put("path", f.path)
        .put("dir", f.isDirectory)
        .put("size", if (f.isDirectory) 0L else f.length())
        .put("mtime", f.lastModified())

    /** Недавние и APK берём из индекса MediaStore; ошибки запроса дают пустой список. */
    private fun indexed(apkOnly: Boolean): JSONObject {
        val files = mutableListOf<File>()
        // Skips empty files, anything under an Android folder and any path with a dot-prefixed
        // segment. For apkOnly it also requires an .apk suffix.
        val sel = "_size > 0 AND _data NOT LIKE '%/Android/%' AND _data NOT LIKE '%/.%'" +
            if (apkOnly) " AND _data LIKE '%.apk'" else ""
        runCatching {
            context.contentResolver.query(
                MediaStore.Files.getContentUri("external"), arrayOf(MediaStore.Files.FileColumns.DATA),
                sel, null, "date_modified DESC"
            )?.use { c ->
                while (c.moveToNext() && files.size < 80) {
                    val f = c.getString(0)?.let(::File) ?: continue
                    if (f.isFile) files += f
                }
            }
        }
        // A null parent tells the caller there is no level above this virtual list.
        return JSONObject()
            .put("path", if (apkOnly) "@apk" else "@recent")
            .put("parent", JSONObject.NULL)
            .put("entries", JSONArray(files.map(::entry)))
    }

    fun list(path: String, hidden: Boolean): JSONObject {
        if (path == "@recent") return indexed(false)
        if (path == "@apk") return indexed(true)
        // An empty path means root. canonicalFile resolves ".." and links, so the atTop test
        // compares normalized paths.
        val dir = (if (path.isEmpty()) root else File(path)).canonicalFile
        // listFiles gives null when the path is not a readable directory.
        val children = dir.listFiles()
            ?: throw Failure("Нет доступа к папке. Разрешите Shelf доступ ко всем файлам")
        val sorted = children
            .filter { hidden || !it.name.startsWith(".") }
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
        val atTop = dir.path == root.path || dir.parentFile == null
        return JSONObject()
            .put("path", dir.path)
            .put("parent", if (atTop) JSONObject.NULL else dir.parent)
            .put("entries", JSONArray(sorted.map(::entry)))
            .put("free", dir.usableSpace)
            .put("total", dir.totalSpace)
    }

    /** Поиск по имени с лимитом результатов и времени.
     *  Скрытые папки пропускаются. */
    fun search(path: String, query: String): JSONArray {
        val q = query.lowercase(); val out = JSONArray()
        if (q.isEmpty()) return out
        val started = System.currentTimeMillis()
        // onEnter also filters the start folder and prunes hidden folders. After 4 seconds it
        // enters no new folders, but entries from folders already open are still checked.
        for (f in File(path).walkTopDown().onEnter {
            !it.name.startsWith(".") && System.currentTimeMillis() - started < 4000
        }) {
            // The 200 cap limits output only, and the walk itself continues to its end.
            if (out.length() < 200 && f.name.lowercase().contains(q) && !f.name.startsWith(".")) out.put(entry(f))
        }
        return out
    }

    /**
     * For example, " a/b:c " becomes "a-b-c". Blank input, "." or ".." becomes the default name.
     */
    private fun clean(name: String) = name.replace('/', '-').replace(':', '-').trim()
        .ifEmpty { "Без названия" }
        .takeIf { it != "." && it != ".." } ?: "Без названия"

    fun mkdir(parent: String, name: String) {
        // mkdir returns false if the folder already exists or the parent is missing.
        if (!File(parent, clean(name)).mkdir()) throw Failure("Не удалось создать папку")
    }

    fun rename(path: String, name: String) {
        val from = File(path)
        val to = File(from.parentFile, clean(name))
        if (to.exists()) throw Failure("Файл с таким именем уже есть")
        if (!from.renameTo(to)) throw Failure("Не удалось переименовать")
    }

    fun delete(paths: List<String>) {
        for (p in paths) {
            val f = File(p)
            // Canonical paths catch aliases of root. The first failure stops the loop, and paths
            // earlier in the list stay deleted.
            if (f.canonicalPath == root.canonicalPath) throw Failure("Нельзя удалить всю память")
            if (!f.deleteRecursively()) throw Failure("Не удалось удалить «${f.name}»")
        }
    }

    /** Имя, которое ещё свободно: «название 2.ext», «название 3.ext». */
    fun free(target: File): File {
        if (!target.exists()) return target
        val name = target.name
        val dot = name.lastIndexOf('.')
        // dot > 0 keeps ".nomedia" whole as the base. "photo.jpg" is tried as "photo 2.jpg",
        // "photo 3.jpg" and so on.
        val base = if (dot > 0) name.substring(0, dot) else target.name
        val ext = if (dot > 0) name.substring(dot) else ""
        var i = 2
        while (true) {
            val next = File(target.parentFile, "$base $i$ext")
            if (!next.exists()) return next
            i++
        }
    }

    fun copy(paths: List<String>, to: String, move: Boolean) {
        for (p in paths) {
            val src = File(p)
            // The trailing "/" keeps "/a/bc" from counting as inside "/a/b".
            if (to == p || to.startsWith("$p/")) throw Failure("Папку нельзя поместить внутрь неё самой")
            val dst = free(File(to, src.name))
            if (move) {
                // renameTo fails across volumes, so the fallback copies to the free name and then
                // deletes the source.
                if (!src.renameTo(dst)) {
                    // На другом томе rename не сработает — копируем и удаляем
                    src.copyRecursively(dst); src.deleteRecursively()
                }
            } else src.copyRecursively(dst)
        }
    }

    class Failure(message: String) : Exception(message)
}
