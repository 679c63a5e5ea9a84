// Replacement for the Mobile Wallet Adapter client library, which no registry here serves: only the
// members that MainActivity calls. transact reaches a wallet app for real over a loopback socket, one
// JSON request line and one JSON reply line a call, bytes in base64.
package com.solana.mobilewalletadapter.clientlib

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ActivityResultSender(activity: ComponentActivity) {
    private var callback: (Int) -> Unit = {}
    private val launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        callback(it.resultCode)
    }

    fun startActivityForResult(intent: Intent, callback: (Int) -> Unit) {
        this.callback = callback
        launcher.launch(intent)
    }
}

class ConnectionIdentity(val identityUri: Uri, val iconUri: Uri, val identityName: String)

enum class Solana(val chain: String) { Mainnet("solana:mainnet") }

sealed class TransactionResult<out T> {
    class Success<T>(val payload: T) : TransactionResult<T>()
    class NoWalletFound(val message: String) : TransactionResult<Nothing>()
    class Failure(val message: String) : TransactionResult<Nothing>()
}

class Account(val publicKey: ByteArray)
class AuthorizationResult(val accounts: List<Account>)
class Signed(val signatures: List<ByteArray>)
class SignMessagesResult(val messages: List<Signed>)

private fun encode(items: Array<ByteArray>) = JSONArray(items.map { Base64.getEncoder().encodeToString(it) })

// One session with the wallet: a reply with an error throws its message.
class AdapterOperations internal constructor(private val socket: Socket) {
    private val input = socket.getInputStream().bufferedReader()

    internal fun call(method: String, params: JSONObject): List<ByteArray> {
        // Requests travel as plain JSON lines over a loopback TCP socket. The published Mobile
        // Wallet Adapter library instead uses JSON-RPC over a local WebSocket whose session is
        // encrypted after a key exchange, so this stub cannot talk to a real wallet app.
        socket.getOutputStream().write("${JSONObject().put("method", method).put("params", params)}\n".toByteArray())
        val reply = JSONObject(input.readLine() ?: throw IOException("The wallet closed the session"))
        reply.optString("error").ifEmpty { null }?.let { throw IOException(it) }
        val result = reply.getJSONArray("result")
        return List(result.length()) { Base64.getDecoder().decode(result.getString(it)) }
    }

    fun signMessagesDetached(messages: Array<ByteArray>, addresses: Array<ByteArray>) =
        SignMessagesResult(call("sign_messages", JSONObject().put("payloads", encode(messages)).put("addresses", encode(addresses))).map { Signed(listOf(it)) })

    fun signAndSendTransactions(transactions: Array<ByteArray>) =
        Signed(call("sign_and_send_transactions", JSONObject().put("payloads", encode(transactions))))
}

class MobileWalletAdapter(private val connectionIdentity: ConnectionIdentity) {
    private var blockchain = Solana.Mainnet

    fun setBlockchain(blockchain: Solana) { this.blockchain = blockchain }

    // Authorizes with a wallet app, which gets 30 s to connect, and runs block in that session.
    suspend fun <T> transact(
        sender: ActivityResultSender, block: suspend AdapterOperations.(AuthorizationResult) -> T
    ): TransactionResult<T> = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
        val uri = Uri.parse("solana-wallet:/v1/associate/local?port=${server.localPort}")
        // The wallet app ending stops the wait for it.
        try { sender.startActivityForResult(Intent(Intent.ACTION_VIEW, uri)) { server.close() } }
        catch (e: ActivityNotFoundException) { return TransactionResult.NoWalletFound("No wallet app found") }
        try {
            withContext(Dispatchers.IO) {
                server.soTimeout = 30_000
                server.accept().use {
                    val session = AdapterOperations(it)
                    val keys = session.call("authorize", with(connectionIdentity) {
                        JSONObject().put("identity_name", identityName).put("identity_uri", "$identityUri")
                            .put("icon_uri", "$iconUri").put("chain", blockchain.chain)
                    })
                    TransactionResult.Success(session.block(AuthorizationResult(keys.map(::Account))))
                }
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { TransactionResult.Failure(e.message ?: "$e") }
    }
}
