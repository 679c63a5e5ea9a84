// Plays the device around MainActivity under Robolectric, for the start and the tests: runs the main
// looper, hands each wallet intent that the activity starts to the stand-in wallet, and watches the
// scripts that the activity evaluates in the page.
package app.prisavo.game

import android.os.Looper
import org.robolectric.Shadows.shadowOf

class Device(val activity: MainActivity, val wallet: StandInWallet = StandInWallet()) {
    val page = shadowOf(activity.webView)
    val bridge = page.getJavascriptInterface("SignalNative") as MainActivity.Bridge
    private var seen: String? = page.lastEvaluatedJavascript

    // The next new script sent to the page; null when none comes within 10 s.
    fun await(): String? {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.data?.takeIf { it.scheme == "solana-wallet" }?.let(wallet::connect)
            val script = page.lastEvaluatedJavascript
            if (script !== seen) return script.also { seen = it }
            Thread.sleep(10)
        }
        return null
    }
}
