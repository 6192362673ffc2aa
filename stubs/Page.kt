/*
 * Stand-in for the page's JavaScript under Robolectric, which runs none: every script that the
 * activity evaluates in its WebView is handed to the Host that plays the page, which records it
 * and answers the Back question (__shelfBack) as the page would.
 */
package stubs

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    companion object {
        var page: Host? = null
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        page?.evaluated(script, callback)
    }
}
