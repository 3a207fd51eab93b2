/*
 * Drives the WebAppInterface that a fully set-up MainActivity registers. Bills come from a
 * MockWebServer, and the Robolectric Bluetooth adapter holds one bonded, named printer. Each test
 * queues responses with bill and calls bridge methods. It then reads either the bytes sent to the
 * printer's socket, through printed, or the resulting toast, through toastAfter. Both helpers poll
 * against a deadline because the bridge's work can finish after the call returns. Printer choice
 * goes through the activity's alert dialog, which pick answers.
 */
package com.evdevel.billing

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

/** Runs the page's printer jobs through the bridge that MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {

    private val server = MockWebServer()
    private lateinit var activity: MainActivity
    private lateinit var bridge: WebAppInterface
    private lateinit var printer: BluetoothDevice

    /**
     * Read from the activity's BluetoothManager on every access, so it reflects the shadow
     * settings made in start and in each test.
     */
    private val adapter get() = activity.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Every access calls createRfcommSocketToServiceRecord again with a random UUID; no socket
     * object is kept in a field.
     */
    private val socket get() = printer.createRfcommSocketToServiceRecord(UUID.randomUUID())

    @Before
    fun start() {
        server.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Granted before any bridge call, so withBluetoothPermission answers true at once instead
        // of requesting.
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        bridge = shadowOf(activity.findViewById<WebView>(R.id.webview)).getJavascriptInterface("Android") as WebAppInterface
        // This one device object is named and bonded, so the picker lists a single entry, which
        // clickOnItem(0) selects.
        printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("KV-58")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(printer))
    }

    @After
    fun stop() = server.shutdown()

    /** Taps the first printer in the picker that the last call showed. */
    private fun pick() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)

    private fun bill(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /** What reaches the printer, up to the paper cut. */
    private fun printed(): String {
        val sink = shadowOf(socket).outputStreamSink
        val out = StringBuilder()
        // A 15-second deadline; on timeout the method returns whatever was read, so assertions
        // fail on content instead of hanging.
        val end = System.currentTimeMillis() + 15_000
        while (!out.endsWith("\u001DVB\u0000") && System.currentTimeMillis() < end) {
            // Each read yields one byte as an Int from 0 to 255 and becomes one Char, so the
            // assertions compare byte-for-char.
            if (sink.available() > 0) out.append(sink.read().toChar()) else Thread.sleep(20)
        }
        return out.toString()
    }

    /** The toast that [action] ends in, once the work it started is done. */
    private fun toastAfter(action: () -> Unit): String? {
        ShadowToast.reset()
        action()
        // 750 rounds with a 20 ms sleep give roughly 15 seconds, matching printed. Idling the main
        // looper each round runs any toast posted to the main thread; null means none appeared in
        // time.
        repeat(750) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun printsTheBillAsEscPosOnTheSavedPrinter() {
        bridge.choosePrinter()
        pick()
        // The prefix is 36 characters, so the payload is 286 long. Because that exceeds 255, both
        // length bytes checked below matter.
        val payload = "upi://pay?pa=evdevel@bank&am=120&tn=" + "x".repeat(250)
        bill("EvdeVel Store\r\nTotal ₹ 120\r\n[[KVQR]] $payload\n")
        bridge.printInvoice(server.url("/bill?id=7").toString())

        val out = printed()
        // printInvoice appends qr=1, joined with & because a query already exists; the first-bill
        // test gets /bill/7?qr=1 with ?.
        assertEquals("/bill?id=7&qr=1", server.takeRequest(5, TimeUnit.SECONDS)?.path)
        // The bill's CRLF line endings are expected to arrive as LF, and the rupee sign as Rs.
        assertTrue(out.startsWith("\u001B@EvdeVel Store\nTotal Rs. 120\n"))
        // With 286 characters, size is 289: the low byte is 289 % 256 = 33 and the high byte is
        // 289 / 256 = 1.
        val size = payload.length + 3
        assertTrue(out.contains("\u001D(k${(size % 256).toChar()}${(size / 256).toChar()}1P0$payload\u001D(k"))
        assertTrue(out.endsWith("\n\n\n\n\u001DVB\u0000"))
    }

    @Test
    fun aFailedFetchOrBlankBillPrintsNothing() {
        bridge.choosePrinter()
        pick()
        bill("Not found", 404)
        // A 404 response and a whitespace-only 200 body both end in the same message, which
        // differs only in the status code.
        assertEquals("Couldn't get the bill to print (404).", toastAfter { bridge.printInvoice(server.url("/bill/7").toString()) })
        bill(" \n")
        assertEquals("Couldn't get the bill to print (200).", toastAfter { bridge.printInvoice(server.url("/bill/7").toString()) })
        // The sink is empty after both failures, so neither attempt wrote anything to the printer.
        assertEquals(0, shadowOf(socket).outputStreamSink.available())
    }

    @Test
    fun anUnreachablePrinterEndsInItsToast() {
        bridge.choosePrinter()
        pick()
        // The shadow's connect throws this once the socket is closed.
        shadowOf(socket).setConnectException(IOException("connection refused"))
        socket.close()
        bill("Total ₹ 10\n")
        assertEquals("Printer not reachable — is it switched on? (connection refused)",
            toastAfter { bridge.printInvoice(server.url("/bill/7").toString()) })
    }

    @Test
    fun refusedPermissionBluetoothOffAndNoPairedPrinterEachSaySo() {
        shadowOf(activity.application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        bridge.testPrint()
        // Denial makes testPrint request the permission; the test then feeds a denied result
        // straight into the activity's handler.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals("Please allow \"Nearby devices\" for EvdeVel to print.", toastAfter {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        })

        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Each later step changes one condition only, so every toast can be traced to that
        // condition.
        shadowOf(adapter).setEnabled(false)
        assertEquals("Turn on Bluetooth to print.", toastAfter { bridge.testPrint() })

        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(emptySet())
        assertEquals("No paired printer. Pair your Bluetooth printer in phone Settings first.", toastAfter { bridge.testPrint() })
    }

    @Test
    fun theFirstBillAsksForAPrinterAndSavesTheOneTapped() {
        bill("Total ₹ 10\n")
        bridge.printInvoice(server.url("/bill/7").toString())
        // The tap in the dialog that printInvoice opened saves the printer, and the same bill
        // still prints afterwards.
        assertEquals("Bills will print on KV-58", toastAfter { pick() })
        assertEquals("KV-58", bridge.getPrinterName())
        assertTrue(printed().contains("Total Rs. 10\n"))
        assertEquals("/bill/7?qr=1", server.takeRequest(5, TimeUnit.SECONDS)?.path)

        val first = ShadowAlertDialog.getLatestAlertDialog()
        bridge.choosePrinter()
        // Even with a printer saved, choosePrinter opens a new dialog rather than reusing the
        // earlier one.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun aForgottenPrinterIsAskedForAgain() {
        bridge.choosePrinter()
        pick()
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Printer removed. You'll be asked to choose one on the next bill.", toastAfter { bridge.forgetPrinter() })
        assertEquals("", bridge.getPrinterName())
        bridge.testPrint()
        // With the saved printer gone, testPrint opens a fresh picker instead of printing.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun theTestReceiptNamesThePrinter() {
        bridge.choosePrinter()
        pick()
        bridge.testPrint()
        // The receipt carries the saved printer's name after a blank line.
        assertTrue(printed().contains("Test print OK\n\n Printer: KV-58\n"))
    }
}
