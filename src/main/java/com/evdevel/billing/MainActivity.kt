/*
 * Hosts a WebView that loads the billing page with JavaScript enabled and binds a WebAppInterface
 * built on this activity under the name Android. The bridge calls back into the activity for two
 * things. withBluetoothPermission parks one callback in permissionCallback until
 * onRequestPermissionsResult delivers the user's answer. showPrinterPicker turns a device list
 * into a dialog whose tapped index maps back to that same list.
 */
package com.evdevel.billing

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

/**
 * Shows the shop's billing web app; its JavaScript reaches the printer through [WebAppInterface].
 */
class MainActivity : Activity() {

    /**
     * Holds at most one pending callback: a second request made before the result arrives replaces
     * the first. It is cleared after use, so it fires once.
     */
    private var permissionCallback: ((Boolean) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)!!
        val webView = findViewById<WebView>(R.id.webview)!!
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
        // Shows the progress bar while a page loads and hides it when loading finishes; every
        // navigation repeats this pair.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progressBar.visibility = View.GONE
            }
        }
        webView.loadUrl(BILLING_URL)
    }

    /** Calls back true once "Nearby devices" (Android 12+) is granted, false if the user refuses. */
    fun withBluetoothPermission(callback: (Boolean) -> Unit) {
        // Below API level S no runtime request is made, and the callback runs at once,
        // synchronously, inside this call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        ) {
            callback(true); return
        }
        permissionCallback = callback
        requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), REQUEST_BLUETOOTH)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_BLUETOOTH) return
        // An empty grantResults counts as refused, because firstOrNull then yields null.
        permissionCallback?.invoke(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        permissionCallback = null
    }

    /** Lists the paired devices; the tapped one goes to [onChosen]. */
    fun showPrinterPicker(devices: List<BluetoothDevice>, onChosen: (BluetoothDevice) -> Unit) {
        val names = devices.map {
            // Reading name can throw SecurityException without the connect permission; the address
            // is shown then, as it is when the name is null.
            try { it.name ?: it.address } catch (e: SecurityException) { it.address }
        }
        AlertDialog.Builder(this)
            .setTitle("Choose your printer")
            .setItems(names.toTypedArray()) { _, which -> onChosen(devices[which]) }
            .show()
    }

    companion object {
        const val BILLING_URL = "https://billing.evdevel.com/"
        /**
         * Lets onRequestPermissionsResult ignore results for any other request.
         */
        private const val REQUEST_BLUETOOTH = 1
    }
}
