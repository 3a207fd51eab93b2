package com.evdevel.billing

import android.bluetooth.BluetoothDevice
import android.webkit.JavascriptInterface
import android.widget.Toast
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * JavaScript bridge for the web page.
 * Fetches the thermal-printer text of a bill and prints it silently over Bluetooth.
 */
class WebAppInterface(private val activity: MainActivity) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val printer = PrinterManager(activity)

    private fun toast(msg: String, long: Boolean = false) {
        activity.runOnUiThread {
            Toast.makeText(activity, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }
    }

    /** Runs [job] with a confirmed target printer (chooses one if needed). */
    private fun withPrinter(forceChoose: Boolean = false, job: (BluetoothDevice) -> Unit) {
        // The permission request and picker must run on the UI thread, so the whole flow hops
        // there first.
        activity.runOnUiThread {
            activity.withBluetoothPermission { ok ->
                if (!ok) {
                    toast("Please allow \"Nearby devices\" for EvdeVel to print.", true); return@withBluetoothPermission
                }
                if (!printer.bluetoothOn()) {
                    toast("Turn on Bluetooth to print.", true); return@withBluetoothPermission
                }
                // forceChoose ignores the saved printer so the picker always appears.
                val existing = if (forceChoose) null else printer.savedDevice()
                if (existing != null) { job(existing); return@withBluetoothPermission }

                val paired = printer.getPairedPrinters()
                if (paired.isEmpty()) {
                    toast("No paired printer. Pair your Bluetooth printer in phone Settings first.", true)
                    return@withBluetoothPermission
                }
                // The choice is saved before printing, so later bills skip the picker.
                activity.showPrinterPicker(paired) { chosen ->
                    printer.save(chosen)
                    toast("Bills will print on ${printer.savedName}")
                    job(chosen)
                }
            }
        }
    }

    private fun send(device: BluetoothDevice, text: String) {
        // Only failures are shown; success stays silent so printing needs no user action.
        printer.printBytes(device, PrinterManager.escPos(text)) { success, message ->
            if (!success) toast(message, true)
        }
    }

    /** Silently prints the invoice reachable at [thermalUrl]. Called from JavaScript. */
    @JavascriptInterface
    fun printInvoice(thermalUrl: String) {
        withPrinter { device ->
            Thread {
                try {
                    // Ask the server to include a QR code on the printed bill.
                    val separator = if (thermalUrl.contains("?")) "&" else "?"
                    val withQr = thermalUrl + separator + "qr=1"
                    val response = client.newCall(Request.Builder().url(withQr).build()).execute()
                    val text = response.body()?.string()
                    // A blank body is treated as a failure so an empty page never prints just the
                    // feed and cut.
                    if (response.isSuccessful && !text.isNullOrBlank()) {
                        send(device, text)
                    } else {
                        toast("Couldn't get the bill to print (${response.code()}).", true)
                    }
                } catch (e: Exception) {
                    toast("Couldn't get the bill to print: ${e.message}", true)
                }
            }.start()
        }
    }

    /** App version reported to the page. */
    @JavascriptInterface
    fun appVersion(): String = "1.5"

    /** Currently saved printer name (empty if none). */
    @JavascriptInterface
    fun getPrinterName(): String = printer.savedName

    /** Lets the user pick a different printer. */
    @JavascriptInterface
    fun choosePrinter() = withPrinter(forceChoose = true) { /* chosen & saved */ }

    /** Forget the saved printer so a new one is asked for next time. */
    @JavascriptInterface
    fun forgetPrinter() {
        printer.forget()
        toast("Printer removed. You'll be asked to choose one on the next bill.")
    }

    /** Prints a small test receipt. */
    @JavascriptInterface
    fun testPrint() {
        withPrinter { device ->
            send(device, "\n        EVDEVEL\n       Test print OK\n\n Printer: ${printer.savedName}\n\n If you can read this,\n silent printing works.\n")
            // This toast only confirms the job was queued, not that it printed.
            toast("Test sent to ${printer.savedName}")
        }
    }
}
