/*
 * Tests the wallet calls that the page makes through the bridge, using StandInWallet behind the
 * adapter. Every result reaches the page as an evaluated script. `device.await()` idles the main
 * looper, hands any wallet intent to the wallet and returns the next new script. A payment is a
 * handshake: `payWithWallet` must first produce `signalNativeNeedTx` before `provideTransaction`
 * can answer it.
 */
package app.prisavo.game

import java.math.BigInteger
import java.net.InetAddress
import java.net.Socket
import java.security.Signature
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private val device = Device(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    /**
     * The page knows the wallet by the base58 form of its raw 32-byte key.
     */
    private val address = MainActivity.base58(device.wallet.publicKey)
    private val transaction = byteArrayOf(1, 2, 3)

    // The JSON that signalNativeResult(callId, "...") hands the page.
    private fun result(callId: Int) = device.await()!!.let {
        assertTrue(it, it.startsWith("signalNativeResult($callId, "))
        // The argument is a JSON string literal holding JSON. For example, `signalNativeResult(7,
        // "{\"wallet\":…}")` is cut after the first ", " and loses its ")". It is then wrapped as
        // `{r:"…"}` so that org.json unescapes it, and `getString` yields `{"wallet":…}`, which is
        // parsed again.
        JSONObject(JSONObject("{r:${it.substringAfter(", ").dropLast(1)}}").getString("r"))
    }

    /**
     * Verifying with the wallet's public key proves that the wallet signed exactly these bytes.
     */
    private fun verifies(signature: ByteArray, data: ByteArray) = Signature.getInstance("Ed25519").run {
        initVerify(device.wallet.keys.public)
        update(data)
        verify(signature)
    }

    /**
     * Reverses base58 for a 64-byte signature by folding the digits into one number. `toByteArray`
     * may add a sign byte, so only the last 64 bytes are kept, and zero bytes are then put in
     * front for leading '1' digits.
     */
    private fun unbase58(text: String) = text.fold(BigInteger.ZERO) { n, c ->
        n * 58.toBigInteger() + "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".indexOf(c).toBigInteger()
    }.toByteArray().takeLast(64).toByteArray().let { ByteArray(64 - it.size) + it }

    private fun pay(callId: Int) {
        device.bridge.payWithWallet(callId)
        // The address comes from authorization, so the wallet session is already open when the
        // page is asked for a transaction.
        assertEquals("signalNativeNeedTx($callId, \"$address\")", device.await())
    }

    @Test fun signsMessage() {
        device.bridge.signMessage("héllo", 7)
        val result = result(7)
        assertEquals(address, result.getString("wallet"))
        // Message signatures come back in base64, while payment signatures below come back in
        // base58. The non-ASCII text checks that the UTF-8 bytes are what gets signed.
        assertTrue(verifies(Base64.getDecoder().decode(result.getString("signature")), "héllo".toByteArray()))
    }

    @Test fun paysWithTheTransactionThatThePageGives() {
        pay(3)
        device.bridge.provideTransaction(3, Base64.getEncoder().encodeToString(transaction))
        val result = result(3)
        assertEquals(address, result.getString("wallet"))
        assertTrue(verifies(unbase58(result.getString("signature")), transaction))
    }

    @Test fun paymentWithoutATransactionIsAnOrderError() {
        pay(5)
        // Answers for another call are ignored, and so is a second one.
        device.bridge.provideTransaction(6, "AQID")
        // An answer with another call id leaves call 5 waiting.
        assertTrue(device.activity.pendingTransactions.containsKey(5))
        device.bridge.provideTransaction(5, "")
        device.bridge.provideTransaction(5, "AQID")
        // Only the first answer for call 5 counts: it ends the call with the order error, and the
        // later valid transaction is ignored.
        assertEquals("order", result(5).getString("error"))
    }

    @Test fun walletErrorsReachThePage() {
        // With unresolvable intents the wallet app cannot be started, which the page sees as
        // `noWallet`.
        shadowOf(device.activity.application).checkActivities(true)
        device.bridge.signMessage("hi", 1)
        assertEquals("noWallet", result(1).getString("error"))
        shadowOf(device.activity.application).checkActivities(false)
        // The wallet replies to authorize with an error, and the page must see it as `cancelled`.
        device.wallet.decline = true
        device.bridge.payWithWallet(2)
        assertEquals("cancelled", result(2).getString("error"))
        // A wallet that hangs up without an answer.
        device.bridge.signMessage("hi", 3)
        // Taking the intent here leaves none for `await`, so StandInWallet never connects. The
        // test connects and hangs up itself, and the adapter's read hits end of stream.
        val port = shadowOf(device.activity).nextStartedActivity.data!!.getQueryParameter("port")!!.toInt()
        Socket(InetAddress.getLoopbackAddress(), port).close()
        assertEquals("failed", result(3).getString("error"))
    }
}
