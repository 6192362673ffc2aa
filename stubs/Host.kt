/*
 * Host wiring of the start under Robolectric: sets up the device stand-ins, launches the app's
 * launcher activity through create/start/resume, and plays the page's part over the bridge that
 * MainActivity registers as "ShelfAndroid", turning the main looper as a device would.
 */
package stubs

import android.app.Activity
import android.app.Application
import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.shelf.files.Engine
import app.shelf.files.MainActivity
import app.shelf.files.WorkService
import android.app.Service
import org.robolectric.android.controller.ServiceController
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowWebView

/** The JSON arguments of a bridge call. */
fun args(vararg pairs: Pair<String, Any>) = JSONObject(pairs.toMap()).toString()

class Host {
    class Reply(val ok: Boolean, val value: String) {
        fun json() = JSONObject(value)
    }

    val app: Application = RuntimeEnvironment.getApplication()
    val scripts = ArrayList<String>()
    private val replies = HashMap<Int, Reply>()
    private val methods = HashMap<Int, String>()
    private var next = 1
    /** The folder above the listing on screen, where the page's Back goes. */
    private var parent: String? = null
    val services = HashMap<String, ServiceController<Service>>()
    private var starts = 0
    private var backAnswer: Boolean? = null
    private var listing: Int? = null

    val activity: MainActivity
    private val controller: org.robolectric.android.controller.ActivityController<Activity>
    val web: WebView

    init {
        Keystore.install()
        MediaIndex.install()
        Environment.getExternalStorageDirectory().mkdirs()
        // As on a device, there is a primary storage volume, and the package manager knows the app's own uid (the storage check asks it).
        ShadowEnvironment.addExternalDir("emulated")
        shadowOf(app.packageManager).setPackagesForUid(android.os.Binder.getCallingUid(), app.packageName)
        allFiles(AppOpsManager.MODE_ERRORED)
        // Engine is one per process, while each Robolectric test has a new application: start
        // the application again with a fresh Engine, as a new process would.
        Engine::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        WorkService::class.java.getDeclaredField("running").apply { isAccessible = true }.set(null, false)
        app.onCreate()
        PageShadow.page = this
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        controller = Robolectric.buildActivity(
            Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        activity = controller.get() as MainActivity
        web = find(activity.window.decorView)!!
        turn { true }
    }

    private fun find(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private val shadow get() = shadowOf(web) as ShadowWebView

    fun evaluated(script: String, callback: ValueCallback<String>?) {
        scripts += script
        if (script.startsWith("!!(window.__shelfBack")) {
            val up = parent
            listing = if (up != null) send("fs.list", JSONObject().put("path", up).toString()) else null
            Handler(Looper.getMainLooper()).post {
                backAnswer = up != null
                callback?.onReceiveValue((up != null).toString())
            }
            return
        }
        val m = Regex("""window\.__shelfReply\((\d+), (true|false), (.*)\)""", RegexOption.DOT_MATCHES_ALL)
            .matchEntire(script) ?: return
        val id = m.groupValues[1].toInt()
        val reply = Reply(m.groupValues[2] == "true", m.groupValues[3])
        replies[id] = reply
        if (reply.ok && methods[id] == "fs.list") parent = reply.json().let { if (it.isNull("parent")) null else it.getString("parent") }
    }

    /** Turns the main looper (its clock too) until [done], for at most two minutes. */
    fun turn(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 120_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The system delivers each service start to its service.
            generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Service>
                services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
                    .withIntent(intent).startCommand(0, ++starts)
            }
            check(System.currentTimeMillis() < end) { "the app did not answer in time" }
            Thread.sleep(2)
        } while (!done())
    }

    /** Calls the bridge as the page does; waits for the answer and for the work it starts. */
    fun call(method: String, args: String = "{}", settle: Boolean = true): Reply {
        val id = send(method, args)
        turn { id in replies }
        if (settle) settle()
        return replies[id]!!
    }

    private fun send(method: String, args: String): Int {
        val id = next++
        methods[id] = method
        (shadow.getJavascriptInterface("ShelfAndroid") as MainActivity.Bridge).call(id, method, args)
        return id
    }

    fun settle() {
        val engine = Engine.of(app)
        turn { engine.headline() == null }
        // A few more turns (300 ms of the clock) let the engine's delayed updates land.
        var turns = 0
        turn { ++turns == 6 }
    }

    /** Presses the system Back; answers true while the app stays in front. */
    fun back(): Boolean {
        backAnswer = null
        activity.onBackPressedDispatcher.onBackPressed()
        turn { backAnswer != null && listing.let { it == null || it in replies } }
        settle()
        return !shadowOf(activity).isTaskMovedToBack
    }

    /** Requests a thumbnail through the activity's WebViewClient: its type and size, or null. */
    fun thumb(path: String, size: Int = 128): Pair<String, Int>? {
        val url = Uri.parse("https://appassets.androidplatform.net/thumb?p=" + Uri.encode(path) + "&s=$size")
        val request = object : WebResourceRequest {
            override fun getUrl() = url
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val answer = shadow.webViewClient.shouldInterceptRequest(web, request) ?: return null
        return answer.mimeType to answer.data.readBytes().size
    }

    /** The user allows all-files access in the settings that the app opened, and comes back. */
    fun grant() {
        controller.pause().stop()
        allFiles(AppOpsManager.MODE_ALLOWED)
        controller.restart().start().resume()
        settle()
    }

    private fun allFiles(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)

    /** The activities that the app started since the last look, in order (the shadow keeps the newest first). */
    fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
}
