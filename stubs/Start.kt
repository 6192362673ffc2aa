/*
 * The start command: runs the app under Robolectric as the Android host and plays the page from
 * lines read from the file named as the first argument, or from stdin. Each line is
 * `method {json args}`, `back`, `thumb <path> [size]` or `grant`; everything that the activity
 * evaluates in its WebView, and each activity that the app starts, is printed in order.
 */
package stubs

import android.content.Intent
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    System.setProperty("shelf.input", args.firstOrNull().orEmpty())
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val input = System.getProperty("shelf.input").orEmpty()
        val lines = (if (input.isEmpty()) System.`in`.bufferedReader() else java.io.File(input).bufferedReader())
        val host = Host()
        var shown = 0
        fun show() {
            while (shown < host.scripts.size) println(host.scripts[shown++])
            host.started().forEach { println("start " + describe(it)) }
        }
        show()
        lines.forEachLine { line ->
            val words = line.trim().split(" ", limit = 2)
            val note = when (words[0]) {
                "" -> null
                "back" -> "back " + host.back()
                "grant" -> { host.grant(); null }
                "thumb" -> {
                    val rest = words.getOrElse(1) { "" }
                    val size = rest.substringAfterLast(' ').toIntOrNull()
                    val path = if (size == null) rest else rest.substringBeforeLast(' ')
                    "thumb " + (host.thumb(path, size ?: 128)?.let { "${it.first} ${it.second}" } ?: "none")
                }
                else -> { host.call(words[0], words.getOrElse(1) { "{}" }); null }
            }
            show()
            note?.let(::println)
        }
    }

    private fun describe(intent: Intent): String {
        val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        return "${intent.action} ${intent.data} ${intent.type}" + (inner?.let {
            " [" + describe(it) + " streams=" +
                it.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java) + "]" } ?: "")
    }
}
