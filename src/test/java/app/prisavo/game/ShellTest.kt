/*
 * Tests MainActivity under Robolectric. It checks how the WebView shell loads the bundled game
 * page full screen, serves assets only for its own host, and sends other links to outside apps. It
 * also checks that back presses and lifecycle events are forwarded to page scripts, that the
 * bridge reports its settings and that base58 encodes correctly. JUnit makes a new instance per
 * test, so the field initializers give every test its own created and resumed activity. Device
 * wraps that activity, and `device.page` is the shadow of its WebView.
 */
package app.prisavo.game

import android.net.Uri
import android.view.WindowInsets
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.WebResourceRequest
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * `setup()` runs create, start and resume, so the page has already been loaded when a test
     * body starts.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val device = Device(controller.get())
    private val activity = device.activity
    private val client = activity.webView.webViewClient
    private val game = "https://appassets.androidplatform.net/assets/game/index.html"

    // The activity reads only the request's URL.
    private fun request(url: String) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest

    /**
     * Infix `and` binds tighter than `==`, so this masks the requested visible types down to the
     * two bar types and is true only when neither is requested.
     */
    private fun barsHidden() = activity.window.insetsController!!.requestedVisibleTypes and
        (WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()) == 0

    @Test fun launchesTheGameFullScreen() {
        assertEquals(game, device.page.lastLoadedUrl)
        activity.webView.settings.run {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(allowFileAccess || allowContentAccess)
        }
        // The literal carries an alpha byte and overflows Int, so it is a Long here; `toInt()`
        // wraps it to the signed value that Android stores.
        assertEquals(0xFF060A17.toInt(), device.page.backgroundColor)
        assertTrue(activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        assertFalse(activity.window.decorFitsSystemWindows())
        assertTrue(barsHidden())
    }

    @Test fun servesBundledAssetsOnly() {
        // For the game URL the client answers with a response whose stream holds the bundled page,
        // and the title check shows it holds real content.
        val page = client.shouldInterceptRequest(activity.webView, request(game))!!.data.reader().readText()
        assertTrue(page.contains("<title>"))
        // The same path on another host gives null, so the activity serves nothing for it.
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://example.com/assets/game/index.html")))
    }

    @Test fun opensOtherLinksOutside() {
        // False leaves the game URL to the WebView and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(game)))
        assertNull(shadowOf(activity).nextStartedActivity)
        // True keeps the WebView from loading the link, and the activity starts a view intent with
        // the link as its data.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/")))
        assertEquals(Uri.parse("https://example.com/"), shadowOf(activity).nextStartedActivity.data)
        // With no app to open it, the link is dropped.
        shadowOf(activity.application).checkActivities(true)
        // With `checkActivities` on, an intent that no activity resolves makes the start throw.
        // The call still returns true, so the failure is handled inside the client and the WebView
        // still does not load the link.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/")))
    }

    @Test fun backKeepsTheActivityOnlyWhenThePageAnswersTrue() {
        // Each answer gets a fresh activity, because one that is already finishing cannot be
        // tested again. The callback receives JSON, so the quoted string "true" must not count as
        // true: only a bare true keeps the activity, giving false, true, true.
        val finished = listOf("true", "false", "\"true\"").map { answer ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val page = shadowOf(activity.webView)
            activity.onBackPressedDispatcher.onBackPressed()
            // A page with no handler makes the script yield false, which lets back finish the
            // activity.
            assertEquals("window.onNativeBack ? onNativeBack() : false", page.lastEvaluatedJavascript)
            // Robolectric runs no JavaScript, so the test feeds the callback the answer that the
            // page would give.
            page.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
            activity.isFinishing
        }
        assertEquals(listOf(false, true, true), finished)
    }

    @Test fun tellsThePageAndTheWebViewOfTheLifecycle() {
        controller.pause()
        assertEquals("window.onNativePause && onNativePause()", device.page.lastEvaluatedJavascript)
        // Pausing also pauses the WebView itself, not only the page script.
        assertTrue(device.page.wasOnPauseCalled())
        controller.resume()
        assertEquals("window.onNativeResume && onNativeResume()", device.page.lastEvaluatedJavascript)
        // The bars are shown on purpose here, so the check below proves that regaining focus hides
        // them again.
        activity.window.insetsController!!.show(WindowInsets.Type.systemBars())
        controller.windowFocusChanged(true)
        assertTrue(barsHidden())
        controller.destroy()
        // Destroying the activity must also destroy the WebView.
        assertTrue(device.page.wasDestroyCalled())
    }

    @Test fun bridgeGivesTheSettings() {
        assertEquals("", device.bridge.apiBase())
        assertEquals("https://game-site.example", device.bridge.siteUrl())
    }

    @Test fun base58KeepsLeadingZeros() {
        // Each leading zero byte becomes a '1', the zero digit, and the remaining value 1 becomes
        // "2".
        assertEquals("112", MainActivity.base58(byteArrayOf(0, 0, 1)))
        assertEquals("", MainActivity.base58(ByteArray(0)))
        // The byte is read as unsigned 255, and 255 = 4·58 + 23, which gives the digits at index 4
        // ('5') and index 23 ('Q').
        assertEquals("5Q", MainActivity.base58(byteArrayOf(-1)))
        assertEquals("JxF12TrwUP45BMd", MainActivity.base58("Hello World".toByteArray()))
    }
}
