/*
 * Hosts one WebView page, loaded from bundled assets, and links it to native code through a
 * request/reply bridge. The page calls Bridge.call with a numeric id, a method name and JSON
 * arguments. The call is moved to the UI thread and dispatched by handle. It is answered through
 * reply or fail, both of which call window.__shelfReply with that id and a success flag. Slow
 * calls run on a background thread through io. Apart from replies, engine snapshots are pushed to
 * the page as "state" events on start, on resume, and whenever the engine's change callback fires
 * between onStart and onStop. Image and video thumbnails are served by intercepting requests to
 * the /thumb path.
 */
package app.shelf.files

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// One window hosting the WebView UI. Bundled assets are served through
// WebViewAssetLoader. The page calls native code through the `ShelfAndroid`
// bridge; native events go in through `__shelf`, and every request is
// answered by calling `__shelfReply`.
class MainActivity : ComponentActivity() {

    private lateinit var web: WebView
    private lateinit var root: FrameLayout
    /**
     * Built on first use, which in normal flow is onStart or a bridge call, so Engine.of runs
     * after onCreate has finished.
     */
    private val engine by lazy { Engine.of(this) }

    /**
     * Registered as a field initializer because the launcher must exist before the activity
     * starts. The grant result is ignored; the callback only pushes fresh state so the page can
     * re-read it.
     */
    private val permission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) {
        push()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Draw behind the system bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Runs before the page loads, so no bridge call can reach Fs before this.
        Fs.context = applicationContext

        web = WebView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // With file and content access off, the page reaches local files only through the
                // asset loader and the /thumb handler.
                allowFileAccess = false
                allowContentAccess = false
                textZoom = 100
                useWideViewPort = true
                loadWithOverviewMode = true
            }
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = WebView.OVER_SCROLL_NEVER
            isLongClickable = false
            // Consuming every long click keeps the WebView from starting its native selection or
            // context menu.
            setOnLongClickListener { true }
        }

        val assets = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        web.webViewClient = object : WebViewClient() {
            // Any request whose path is /thumb goes to thumbnail, whatever its host. The asset
            // loader returns null for anything outside its domain and /assets/, which leaves that
            // request to the WebView's default loading.
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest): WebResourceResponse? =
                if (request.url.path == "/thumb") thumbnail(request.url)
                else assets.shouldInterceptRequest(request.url)

            // Returning true cancels navigation to any other host, so the WebView stays on the
            // bundled page and such links are dropped rather than opened elsewhere.
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest): Boolean =
                request.url.host != "appassets.androidplatform.net"

            override fun onRenderProcessGone(
                view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // A WebView whose renderer has died cannot be reused, so the whole activity is
                // rebuilt. Because savedInstanceState is then non-null, the notification prompt is
                // not repeated.
                recreate()
                return true
            }
        }
        web.addJavascriptInterface(Bridge(), "ShelfAndroid")

        root = FrameLayout(this).also { it.addView(web) }

        // Edge-to-edge drawing lets the page run under the bars, cutout and keyboard; padding the
        // root by all three keeps content clear of them. Returning CONSUMED stops the insets from
        // reaching the WebView, and the padded strips show the root background set by "theme".
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val s = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                or WindowInsetsCompat.Type.displayCutout()
                or WindowInsetsCompat.Type.ime())
            v.setPadding(s.left, s.top, s.right, s.bottom)
            WindowInsetsCompat.CONSUMED
        }

        setContentView(root)
        // Loading over the asset domain gives the page a regular https origin, which DOM storage
        // needs and shouldOverrideUrlLoading permits.
        web.loadUrl("https://appassets.androidplatform.net/assets/web/index.html")

        onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The page unwinds its own navigation first; only at the
                    // root does the task leave the foreground.
                    web.evaluateJavascript(
                        "!!(window.__shelfBack && window.__shelfBack())") {
                        // The result arrives as JSON text, so only the literal "true" counts as
                        // handled; "false", "null" or a missing handler all send the task to the
                        // back instead of finishing the activity.
                        if (it != "true") moveTaskToBack(true)
                    }
                }
            })

        // Asked only on API 33 and later, where this permission exists, and only on a fresh start
        // so that rotation or recreate does not prompt again.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED && savedInstanceState == null)
            permission.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
    }

    override fun onStart() {
        super.onStart()
        // Engine changes are forwarded only while the activity is visible. onStop swaps in an
        // empty callback, and the push here catches up on anything changed while stopped.
        engine.changed = { push() }
        push()
    }

    override fun onStop() {
        engine.changed = {}
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Pushing again on resume refreshes state after returning from a settings screen opened by
        // requestStorage or the APK install check.
        push()
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }

    /**
     * The event name is quoted as a JS string, but json is inserted raw and must already be valid
     * JSON. Events sent before the page defines __shelf are silently dropped.
     */
    private fun emit(event: String, json: String) {
        web.evaluateJavascript(
            "window.__shelf && window.__shelf(" +
                "${JSONObject.quote(event)}, $json)", null)
    }

    private fun push() =
        emit("state", engine.snapshot().toString())

    // Serves a JPEG thumbnail of an image or video file. Only paths under
    // Fs.root and shared storage are honoured.
    private fun thumbnail(uri: Uri): WebResourceResponse? {
        val path = uri.getQueryParameter("p") ?: return null
        // Canonicalising resolves ".." and symlinks before the prefix check, so
        // "/storage/../data/x" becomes "/data/x" and is refused. The appended "/" keeps a sibling
        // directory whose name merely starts with the root's name from matching.
        val file = File(path).canonicalFile
        if (!file.isFile || !(file.path.startsWith(Fs.root.canonicalPath + "/") ||
                file.path.startsWith("/storage/"))) return null
        // The requested edge length defaults to 128 and is clamped to 32..512: s=1000 gives 512,
        // and s=abc gives 128.
        val size = (uri.getQueryParameter("s")?.toIntOrNull() ?: 128).coerceIn(32, 512)

        val ext = file.extension.lowercase()
        // The kind is decided by extension alone; the file's content is not inspected.
        val video = ext in setOf("mp4", "mov", "mkv", "webm", "3gp", "m4v")
        val image = ext in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp",
            "heic", "heif")
        if (!image && !video) return null

        // Any exception, or a null bitmap from a failed decode, ends in a null response.
        val bitmap = runCatching {
            if (image) {
                // Decode at the largest power-of-two subsample that still
                // covers the requested size.
                val bounds = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeFile(file.path, bounds)
                // Example: a 4000x3000 image with size 128 doubles the scale to 16, since 4000/32
                // = 125 falls below 128; decoding then gives about 250x188. If the bounds pass
                // fails, outWidth is -1, the loop never runs and scale stays 1.
                var scale = 1
                while (bounds.outWidth / (scale * 2) >= size &&
                    bounds.outHeight / (scale * 2) >= size) scale *= 2
                BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
                    inSampleSize = scale
                })
            } else {
                MediaMetadataRetriever().run {
                    try {
                        setDataSource(file.path)
                        // Take the frame one second in.
                        if (Build.VERSION.SDK_INT >= 27) getScaledFrameAtTime(
                            1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            size, size)
                        else frameAtTime
                    } finally {
                        // Released in finally so the retriever is freed even when setDataSource
                        // throws.
                        release()
                    }
                }
            }
        }.getOrNull() ?: return null

        // The whole JPEG is built in memory. The hour-long Cache-Control lets the WebView reuse a
        // thumbnail for the same p and s rather than request it again.
        val jpeg = ByteArrayOutputStream().also {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it)
        }.toByteArray()
        return WebResourceResponse("image/jpeg", null, 200, "OK",
            mapOf("Cache-Control" to "max-age=3600"),
            ByteArrayInputStream(jpeg))
    }

    private fun open(path: String) {
        val file = File(path)
        // The authority must match a FileProvider declared for this package; getUriForFile throws
        // for files outside its configured paths, and handle's runCatching turns that into a
        // failure reply.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        var type = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"

        if (file.extension.lowercase() == "apk") {
            // Without install permission, the settings screen is opened and the call fails with a
            // message asking the user to tap the file again after granting it.
            if (!packageManager.canRequestPackageInstalls()) {
                startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")))
                throw Fs.Failure("Разрешите установку из Fileyou и нажмите на файл ещё раз")
            }
            type = "application/vnd.android.package-archive"
        }

        // When no app can handle the intent, startActivity throws, and that exception is replaced
        // by a user-facing message.
        try {
            startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: Exception) {
            throw Fs.Failure("Нечем открыть этот файл")
        }
    }

    private fun share(paths: List<String>) {
        // Directories and missing paths are skipped silently; the call fails only when none
        // remain.
        val files = paths.map(::File).filter { it.isFile }
        if (files.isEmpty())
            throw Fs.Failure("Можно поделиться только файлами, не папками")
        val uris = ArrayList(files.map {
            FileProvider.getUriForFile(this, "$packageName.files", it)
        })
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
    }

    private fun strings(json: JSONObject, key: String): List<String> {
        // A missing key or a non-array value yields an empty list.
        val array = json.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).map { array.getString(it) }
    }

    /**
     * Runs on the UI thread. Each branch either replies at once or hands off to io, which replies
     * later. Anything thrown synchronously escapes to Bridge.call, which answers the same id with
     * fail.
     */
    private fun handle(id: Int, method: String, args: JSONObject) {
        // optString returns "" for missing keys, so absent arguments reach the engine as empty
        // strings.
        fun s(k: String) = args.optString(k)
        when (method) {
            "state" -> reply(id, engine.snapshot())
            "set" -> { engine.set(s("key"), args.opt("value") ?: ""); reply(id, null) }

            // Matches the window background and system bar icons to the
            // page's theme.
            "theme" -> {
                // Color.parseColor throws on an invalid colour string, which becomes a failure
                // reply. "dark" defaults to true, which turns light bar appearance off.
                root.setBackgroundColor(Color.parseColor(args.optString("background", "#000000")))
                val controller = WindowCompat.getInsetsController(window, root)
                // Light appearance means dark icons, so a dark page gets light icons and a light
                // page dark ones.
                controller.isAppearanceLightStatusBars = !args.optBoolean("dark", true)
                controller.isAppearanceLightNavigationBars = !args.optBoolean("dark", true)
                reply(id, null)
            }

            "servers.save" -> reply(id, engine.saveServer(args))
            "servers.remove" -> { engine.removeServer(s("id")); reply(id, null) }
            "servers.test" -> io(id) { engine.testServer(args) }

            "account.login" -> io(id) {
                engine.signIn(s("login"), s("password"), null); null }
            "account.register" -> io(id) {
                engine.signIn(s("login"), s("password"), s("invite")); null }
            "account.logout" -> { engine.signOut(); reply(id, null) }

            "backup.save" -> { engine.saveJob(args); reply(id, null) }
            "backup.remove" -> { engine.removeJob(s("id")); reply(id, null) }
            "backup.run" -> { engine.startJob(s("id")); reply(id, null) }
            "backup.stop" -> { engine.stopJob(s("id")); reply(id, null) }

            "transfer.download" -> { engine.download(s("server"),
                strings(args, "paths"), s("to")); reply(id, null) }
            "transfer.upload" -> { engine.upload(s("server"),
                strings(args, "paths"), s("to")); reply(id, null) }
            "task.cancel" -> { engine.cancel(s("id")); reply(id, null) }
            "task.dismiss" -> { engine.dismissTask(s("id")); reply(id, null) }

            "remote.list" -> io(id) { engine.remoteList(s("server"), s("path")) }
            "remote.mkdir" -> io(id) { engine.remoteMkdir(s("server"), s("path")); null }
            "remote.rename" -> io(id) { engine.remoteRename(s("server"),
                s("path"), s("name")); null }
            "remote.delete" -> io(id) { engine.remoteDelete(s("server"),
                strings(args, "paths")); null }

            "fs.places" -> reply(id, JSONArray(Fs.places(this)))
            "fs.list" -> io(id) { Fs.list(s("path"), engine.showHidden) }
            "fs.search" -> io(id) { Fs.search(s("path"), s("query")) }
            "fs.open" -> runCatching { open(s("path")) }
                .onSuccess { reply(id, null) }
                .onFailure { fail(id, it.message ?: "Ошибка") }
            "fs.share" -> runCatching { share(strings(args, "paths")) }
                .onSuccess { reply(id, null) }
                .onFailure { fail(id, it.message ?: "Ошибка") }
            "fs.mkdir" -> io(id) { Fs.mkdir(s("path"), s("name")); null }
            "fs.rename" -> io(id) { Fs.rename(s("path"), s("name")); null }
            "fs.trash" -> io(id) { Fs.delete(strings(args, "paths")); null }
            "fs.copy" -> io(id) { Fs.copy(strings(args, "paths"), s("to"),
                args.optBoolean("move")); null }

            "perm.request" -> { requestStorage(); reply(id, null) }

            else -> fail(id, "unknown method")
        }
    }

    /**
     * From API 30 this opens the all-files access settings, whose outcome is seen only through the
     * push in onResume. Earlier versions show the runtime dialog, whose callback pushes.
     */
    private fun requestStorage() {
        if (Build.VERSION.SDK_INT >= 30) startActivity(Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:$packageName")))
        else permission.launch(arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    // Runs the call on a background thread and answers on the UI thread.
    private fun io(id: Int, block: () -> Any?) = thread {
        // Each call starts its own thread. Both outcomes hop back to the UI thread because
        // evaluateJavascript must run there.
        runCatching(block).fold({ value -> runOnUiThread { reply(id, value) } },
            { error -> runOnUiThread {
                fail(id, error.message ?: "Ошибка") } })
    }

    private fun reply(id: Int, value: Any?) {
        // Strings are quoted as JS literals. Other values rely on toString, which yields JSON text
        // for JSONObject and JSONArray.
        val literal = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            else -> value.toString()
        }
        web.evaluateJavascript("window.__shelfReply($id, true, $literal)", null)
    }

    private fun fail(id: Int, message: String) =
        web.evaluateJavascript(
            "window.__shelfReply($id, false, ${JSONObject.quote(message)})", null)

    inner class Bridge {
        @JavascriptInterface
        fun call(id: Int, method: String, args: String) =
            runOnUiThread {
                runCatching { handle(id, method, JSONObject(args)) }
                    .onFailure { error ->
                        fail(id, error.message ?: "ошибка") } }
    }
}

// Android 11+ needs all-files access; older versions need the write permission.
fun hasStorage(c: Context): Boolean =
    if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager()
    else c.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
