package com.evdevel.billing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Sends ESC/POS bytes to a paired classic-Bluetooth (SPP) thermal printer.
 *
 * Printing shows no dialog to the user.
 */
class PrinterManager(private val activity: MainActivity) {

    // Standard Serial Port Profile UUID used by thermal Bluetooth printers.
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    private val prefs = activity.getSharedPreferences("evdevel_printer", Context.MODE_PRIVATE)
    private val executor = Executors.newSingleThreadExecutor()

    /* ── saved printer ── */
    val savedName: String get() = prefs.getString("name", "") ?: ""

    fun save(device: BluetoothDevice) {
        // Reading the name may need the connect permission; the address is the fallback label.
        val name = try { device.name ?: device.address } catch (e: SecurityException) { device.address }
        prefs.edit().putString("address", device.address).putString("name", name).apply()
    }

    fun forget() = prefs.edit().clear().apply()

    private fun adapter(): BluetoothAdapter? {
        return (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }

    fun bluetoothOn() = adapter()?.isEnabled == true

    /** Paired (bonded) devices — printers are found here since users pair them in Android Settings. */
    fun getPairedPrinters(): List<BluetoothDevice> {
        val a = adapter() ?: return emptyList()
        if (!a.isEnabled) return emptyList()
        return try { a.bondedDevices.toList() } catch (e: SecurityException) { emptyList() }
    }

    fun savedDevice(): BluetoothDevice? {
        val address = prefs.getString("address", null) ?: return null
        // A saved printer that is no longer paired, or Bluetooth off, yields null so the picker is
        // shown again.
        return getPairedPrinters().find { it.address == address }
    }

    /** Opens a Bluetooth socket to the printer and writes the bytes. */
    fun printBytes(device: BluetoothDevice, data: ByteArray, callback: (Boolean, String) -> Unit) {
        // The single-thread executor serialises print jobs, so two bills never share the printer
        // socket at once.
        executor.execute {
            try {
                var lastError = ""
                // Two attempts with a pause between; only the last IOException message is
                // reported.
                for (attempt in 1..2) {
                    try {
                        // An ongoing discovery slows or breaks RFCOMM connects, so it is stopped
                        // before each attempt.
                        try { adapter()?.cancelDiscovery() } catch (_: SecurityException) {}
                        val socket = device.createRfcommSocketToServiceRecord(sppUuid)
                        socket.use {
                            it.connect()
                            it.outputStream.write(data)
                            it.outputStream.flush()
                            // Closing right after flush can drop bytes still in the printer link,
                            // so the socket stays open briefly.
                            Thread.sleep(400) // short pause before the socket is closed
                        }
                        activity.runOnUiThread { callback(true, "Printed") }
                        return@execute
                    } catch (e: IOException) {
                        lastError = e.message ?: "printer not reachable"
                        Log.e("PrinterManager", "Print attempt $attempt failed", e)
                        Thread.sleep(800)
                    }
                }
                activity.runOnUiThread { callback(false, "Printer not reachable — is it switched on? ($lastError)") }
            } catch (e: SecurityException) {
                activity.runOnUiThread { callback(false, "Allow the Bluetooth / Nearby devices permission to print") }
            }
        }
    }

    companion object {
        /* ══════════════════════════════════════════════════════
           Converts the bill's plain text into ESC/POS bytes.
           Lines prefixed with the QR marker become a real on-printer QR code.
           ══════════════════════════════════════════════════════ */

        private const val QR_MARK = "[[KVQR]]"

        /**
         * ISO-8859-1 cannot hold the rupee sign or dashes, so they are swapped for ASCII first;
         * any other unmappable character prints as '?'.
         */
        private fun clean(text: String): ByteArray =
            text.replace("₹", "Rs.").replace("—", "-").replace("–", "-")
                .replace("•", "*").replace("×", "x")
                .toByteArray(Charsets.ISO_8859_1)

        /**
         * Each Int is truncated to its low byte, so values must stay within 0..255.
         */
        private fun bytesOf(vararg b: Int): ByteArray = ByteArray(b.size) { b[it].toByte() }

        /** ESC/POS QR code, centred: model → module size → error level → store data → print. */
        private fun escPosQr(data: String): ByteArray {
            // Encoded as US-ASCII, so any non-ASCII character in the QR payload becomes '?' and
            // the scanned text will differ.
            val bytes = data.toByteArray(Charsets.US_ASCII)
            val storeLen = bytes.size + 3
            // ESC/POS length is little-endian over the payload plus the three fixed bytes 0x31
            // 0x50 0x30; 100 data bytes give storeLen 103, so pL 103 and pH 0.
            val pL = storeLen % 256
            val pH = storeLen / 256
            return bytesOf(0x1B, 0x61, 0x01) +                                      // align centre
                   bytesOf(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00) + // model 2
                   bytesOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06) +       // module size
                   bytesOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31) +       // error correction M
                   bytesOf(0x1D, 0x28, 0x6B, pL, pH, 0x31, 0x50, 0x30) +           // store data
                   bytes +
                   bytesOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30) +       // print
                   "\n".toByteArray(Charsets.UTF_8) +
                   bytesOf(0x1B, 0x61, 0x00)                                       // align left
        }

        fun escPos(text: String): ByteArray {
            // Feeds blank lines so the last printed line clears the cutter before the cut command.
            val cutFeed = "\n\n\n\n"
            var out = byteArrayOf(0x1B, 0x40) // ESC @  : initialize printer
            // CRLF is folded first so no stray carriage return reaches the printer; a trailing
            // newline yields one extra blank line.
            for (raw in text.replace("\r\n", "\n").split("\n")) {
                // Only a marker at the very start of a line triggers a QR; the rest of that line,
                // trimmed, is the QR payload.
                out += if (raw.startsWith(QR_MARK)) {
                    escPosQr(raw.removePrefix(QR_MARK).trim())
                } else {
                    clean(raw + "\n")
                }
            }
            out += cutFeed.toByteArray(Charsets.UTF_8)
            out += byteArrayOf(0x1D, 0x56, 0x42, 0x00) // paper cut
            return out
        }
    }
}
