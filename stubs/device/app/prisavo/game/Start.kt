// The start, no test: runs the real MainActivity in Robolectric, its Android host here, reads typed
// lines that stand for the page and the user (sign TEXT, pay BASE64, back ANSWER), plays the device
// with the stand-in wallet, and prints each script that the activity evaluates in the page.
// Robolectric starts only under a JUnit runner, so main runs run() through one.
package app.prisavo.game

import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val device = Device(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        println("loaded ${device.page.lastLoadedUrl}\n${device.page.lastEvaluatedJavascript}")
        println("wallet ${MainActivity.base58(device.wallet.publicKey)}")
        var callId = 0
        fun script() = device.await().also(::println)
        for (line in generateSequence(::readLine)) {
            val argument = line.substringAfter(" ", "")
            when (line.substringBefore(" ")) {
                "sign" -> device.bridge.signMessage(argument, ++callId).also { script() }
                "pay" -> {
                    device.bridge.payWithWallet(++callId)
                    if (script()?.startsWith("signalNativeNeedTx") == true) {
                        device.bridge.provideTransaction(callId, argument)
                        script()
                    }
                }
                "back" -> {
                    device.activity.onBackPressedDispatcher.onBackPressed()
                    println(device.page.lastEvaluatedJavascript)
                    device.page.lastEvaluatedJavascriptCallback.onReceiveValue(argument)
                }
                else -> continue
            }
            println("finished: ${device.activity.isFinishing}")
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val failures = JUnitCore.runClasses(Start::class.java).failures
            failures.forEach { println(it.trace) }
            exitProcess(failures.size)
        }
    }
}
