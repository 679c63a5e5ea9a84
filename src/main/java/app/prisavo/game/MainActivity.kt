/*
 * Hosts the bundled web game in a full-screen WebView and lets the page use a Solana wallet
 * through the Mobile Wallet Adapter. onCreate serves the app's assets over an https origin,
 * exposes Bridge as window.SignalNative, and passes back presses, pause and resume to hooks in the
 * page. Bridge calls launch coroutines on the lifecycle scope that run a wallet session, then
 * report to window.signalNativeResult with JSON holding either wallet and signature or error and
 * message. Payments add a round trip: the session asks the page for a transaction via
 * signalNativeNeedTx and waits in pendingTransactions until provideTransaction hands it over.
 */
package app.prisavo.game

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.Solana
import com.solana.mobilewalletadapter.clientlib.TransactionResult
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// Native Android shell around the web game. Handles wallet authorize/sign/send natively and serves
// the bundled game assets at a secure origin via WebViewAssetLoader.
class MainActivity : ComponentActivity() {

    // Base URL handed to the page through the bridge.
    private val apiBase = ""
    // The site this app's wallet identity belongs to.
    private val siteUrl = "https://game-site.example"

    /**
     * Created as a field so the sender is registered with the activity during construction, before
     * the activity starts.
     */
    private val walletSender = ActivityResultSender(this)

    /**
     * Lazy because getString needs the activity's resources, which are not ready while fields are
     * initialised.
     */
    private val wallet: MobileWalletAdapter by lazy {
        MobileWalletAdapter(
            connectionIdentity = ConnectionIdentity(
                identityUri = Uri.parse(siteUrl),
                iconUri = Uri.parse("icons/icon-192.png"),
                identityName = getString(R.string.app_name)
            )
        ).apply { setBlockchain(Solana.Mainnet) }
    }

    // Transactions awaited from the page, keyed by call id: the wallet session parks a deferred here,
    // asks the page for the transaction, and Bridge.provideTransaction completes it.
    val pendingTransactions = ConcurrentHashMap<Int, CompletableDeferred<String>>()

    /**
     * Assigned in onCreate; the lifecycle overrides, the wallet methods and Bridge all assume it
     * is already set.
     */
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Draw edge-to-edge behind the system bars, and keep the display awake.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        // The opaque background fills the view before the page paints.
        webView = WebView(this).apply {
            setBackgroundColor(0xFF060A17.toInt())
            overScrollMode = View.OVER_SCROLL_NEVER
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                // With file and content access off, the page reaches bundled files only through
                // assetLoader.
                allowFileAccess = false
                allowContentAccess = false
            }
            webViewClient = object : WebViewClientCompat() {
                // Requests that no path handler matches get null, so the WebView loads them
                // normally.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                    assetLoader.shouldInterceptRequest(request.url)

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Navigation inside the asset origin stays in the WebView; any other URL goes
                    // to an external app, and if none can handle it the load is silently dropped
                    // because true is still returned.
                    if (request.url.host == "appassets.androidplatform.net") return false
                    try { startActivity(Intent(Intent.ACTION_VIEW, request.url)) } catch (_: ActivityNotFoundException) {}
                    return true
                }
            }
            // Each Bridge method called from JavaScript runs off the UI thread, so Bridge moves
            // its work into lifecycleScope.
            addJavascriptInterface(Bridge(), "SignalNative")
        }
        setContentView(webView)
        hideSystemBars()

        onBackPressedDispatcher.addCallback(this) {
            // The callback receives the script's result as JSON text, so only a page hook that
            // returns true keeps the activity open; a missing hook yields false and the activity
            // finishes.
            webView.evaluateJavascript("window.onNativeBack ? onNativeBack() : false") { handled ->
                if (handled != "true") finish()
            }
        }

        // The /assets/ prefix maps to the app's assets folder, so this loads
        // assets/game/index.html.
        webView.loadUrl("https://appassets.androidplatform.net/assets/game/index.html")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus (for example after a dialog or the wallet app) can leave the bars
        // visible, so they are hidden again.
        if (hasFocus) hideSystemBars()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // The WebView is resumed first so the page's resume hook can actually run.
        webView.evaluateJavascript("window.onNativeResume && onNativeResume()", null)
    }

    override fun onPause() {
        // The page hook is called while the WebView is still active; after webView.onPause it
        // might not run.
        webView.evaluateJavascript("window.onNativePause && onNativePause()", null)
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    private fun hideSystemBars() {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Bars hidden this way reappear only briefly on a swipe from the edge.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    // ---- Wallet signing (native, via Mobile Wallet Adapter) ----

    // Authorize the wallet, have the page build the transaction, then sign and send it.
    // Cancel/reject comes back as a JSONObject error.
    suspend fun signAndSendPayment(callId: Int): JSONObject {
        if (siteUrl.isEmpty()) return failure("noServer", "No game website configured")
        var address = ""
        // The lambda's return value becomes result.payload on success: the transaction signature,
        // or an empty array when no transaction arrived.
        val result = wallet.transact(walletSender) { authResult ->
            val account = authResult.accounts.first()
            address = base58(account.publicKey)
            // Ask the page for the transaction and wait up to 30 s for it.
            val deferred = CompletableDeferred<String>()
            // Registered before the page is asked, so a fast provideTransaction cannot miss its
            // deferred.
            pendingTransactions[callId] = deferred
            // WebView methods must run on the UI thread, so the request is dispatched on Main.
            withContext(Dispatchers.Main) {
                webView.evaluateJavascript(
                    "signalNativeNeedTx($callId, ${JSONObject.quote(address)})", null
                )
            }
            // Null after 30 000 ms without an answer; the entry is removed either way, so a late
            // provideTransaction finds nothing.
            val transactionB64 = withTimeoutOrNull(30_000) { deferred.await() }
            pendingTransactions.remove(callId)
            // An empty payload reaches the Success branch below and is reported as the "order"
            // error.
            if (transactionB64.isNullOrEmpty()) return@transact ByteArray(0)

            val signingResult = signAndSendTransactions(arrayOf(Base64.decode(transactionB64, Base64.DEFAULT)))
            // One transaction is sent, so its first signature is the whole result.
            signingResult.signatures.first()
        }
        return when (result) {
            is TransactionResult.Success -> {
                val signature = result.payload
                if (signature.isEmpty())
                    failure("order", "The order could not be created")
                else
                    JSONObject().put("wallet", address).put("signature", base58(signature))
            }
            is TransactionResult.NoWalletFound -> failure("noWallet", result.message)
            is TransactionResult.Failure ->
                if (result.message in CANCELLED) failure("cancelled", "Wallet request was cancelled")
                else failure("failed", result.message)
        }
    }

    /**
     * Signs the UTF-8 bytes of message with the first authorized account and returns the wallet
     * address with a Base64 signature, unlike payments, whose signature is base58.
     */
    suspend fun signWithWallet(message: String): JSONObject {
        if (siteUrl.isEmpty()) return failure("noServer", "No game website configured")
        var address = ""
        val result = wallet.transact(walletSender) { authResult ->
            val account = authResult.accounts.first()
            address = base58(account.publicKey)
            val signed = signMessagesDetached(
                arrayOf(message.toByteArray(Charsets.UTF_8)),
                arrayOf(account.publicKey)
            )
            signed.messages.first().signatures.first()
        }
        return when (result) {
            is TransactionResult.Success -> JSONObject()
                .put("wallet", address)
                .put("signature", Base64.encodeToString(result.payload, Base64.NO_WRAP))
            is TransactionResult.NoWalletFound -> failure("noWallet", result.message)
            is TransactionResult.Failure ->
                if (result.message in CANCELLED) failure("cancelled", "Wallet request was cancelled")
                else failure("failed", result.message)
        }
    }

    /**
     * org.json drops a key whose value is null, so a null message leaves only the error code.
     */
    private fun failure(code: String, message: String?) =
        JSONObject().put("error", code).put("message", message)

    // ---- JS -> native bridge ----

    inner class Bridge {
        @JavascriptInterface fun apiBase() = apiBase
        @JavascriptInterface fun siteUrl() = siteUrl

        // Returns the result asynchronously by calling back window.signalNativeResult(callId, jsonString).
        @JavascriptInterface
        fun signMessage(message: String, callId: Int) {
            // lifecycleScope runs on the main thread, so the later evaluateJavascript call is
            // allowed; if the activity is destroyed first the job is cancelled and the page gets
            // no result.
            lifecycleScope.launch {
                val payload = signWithWallet(message).toString()
                // JSONObject.quote wraps the JSON text as a quoted, escaped string that the page
                // must parse itself.
                webView.evaluateJavascript("signalNativeResult($callId, ${JSONObject.quote(payload)})", null)
            }
        }

        // The page is asked for the transaction via signalNativeNeedTx and hands it back through
        // provideTransaction; the wallet then signs and sends it. Same result shape as signMessage.
        @JavascriptInterface
        fun payWithWallet(callId: Int) {
            lifecycleScope.launch {
                val payload = signAndSendPayment(callId).toString()
                webView.evaluateJavascript("signalNativeResult($callId, ${JSONObject.quote(payload)})", null)
            }
        }

        @JavascriptInterface
        fun provideTransaction(callId: Int, transaction: String) {
            // Removing before completing means each call id is answered at most once; unknown or
            // already finished ids are ignored.
            pendingTransactions.remove(callId)?.complete(transaction)
        }
    }

    companion object {
        /**
         * Exact wallet message texts treated as a user cancel rather than a failure.
         */
        val CANCELLED = setOf("Request was interrupted", "Request was cancelled",
            "User did not authorize signing", "Auth token invalid")

        // Solana base58 (bitcoin alphabet) — used for public keys and sent transaction signatures.
        private const val BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
        fun base58(bytes: ByteArray): String {
            val sb = StringBuilder()
            // The signum of 1 reads the bytes as an unsigned big-endian number.
            var n = java.math.BigInteger(1, bytes)
            val base = java.math.BigInteger.valueOf(58)
            // Digits come out least significant first, which is why the string is reversed at the
            // end.
            while (n.signum() > 0) {
                val qr = n.divideAndRemainder(base)
                n = qr[0]
                sb.append(BASE58[qr[1].toInt()])
            }
            // Leading zero bytes vanish in the number, so each adds a '1': bytes [0, 0, 1] give n
            // = 1, digit '2', then "11", reversed to "112".
            for (byte in bytes) { if (byte.toInt() == 0) sb.append('1') else break }
            return sb.reverse().toString()
        }
    }
}
