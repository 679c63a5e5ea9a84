// Stand-in for a wallet app on the device, a host program that is not rebuilt here. Handed the
// association URI, it connects to that port and answers each request with its own Ed25519 key: it
// signs the payloads, and sends nothing to the Solana network. With decline set it refuses every
// request as a user who cancels.
package app.prisavo.game

import android.net.Uri
import java.net.InetAddress
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class StandInWallet {
    val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()!!
    // The raw 32-byte key ends its X.509 encoding.
    val publicKey: ByteArray = keys.public.encoded.copyOfRange(12, 44)
    var decline = false

    fun connect(association: Uri) = thread {
        Socket(InetAddress.getLoopbackAddress(), association.getQueryParameter("port")!!.toInt()).use { socket ->
            socket.getInputStream().bufferedReader().forEachLine { line ->
                val request = JSONObject(line)
                val payloads = request.getJSONObject("params").optJSONArray("payloads") ?: JSONArray()
                // Authorize returns only the key, with none of the auth token that real wallets
                // give. Whole transaction payloads are signed, where a Solana wallet signs only
                // their message part.
                val result = if (request.getString("method") == "authorize") listOf(publicKey)
                else List(payloads.length()) { sign(Base64.getDecoder().decode(payloads.getString(it))) }
                val reply = if (decline) JSONObject().put("error", "Request was cancelled")
                else JSONObject().put("result", JSONArray(result.map { Base64.getEncoder().encodeToString(it) }))
                socket.getOutputStream().write("$reply\n".toByteArray())
            }
        }
    }

    private fun sign(bytes: ByteArray) = Signature.getInstance("Ed25519").run {
        initSign(keys.private)
        update(bytes)
        sign()
    }
}
