/*
 * Builds MainActivity through its full Robolectric lifecycle and uses the WebView shadow to check
 * three things: JavaScript is on, the billing URL was the last one loaded, and Android is bound to
 * a WebAppInterface. It then calls the registered WebViewClient's start and finish callbacks
 * directly, expecting the progress bar to be shown and then hidden.
 */
package com.evdevel.billing

import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensTheBillingWebAppWithTheBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)!!
        val progressBar = activity.findViewById<View>(R.id.progressBar)!!
        val web = shadowOf(webView)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(MainActivity.BILLING_URL, web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("Android") is WebAppInterface)

        web.webViewClient.onPageStarted(webView, MainActivity.BILLING_URL, null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        web.webViewClient.onPageFinished(webView, MainActivity.BILLING_URL)
        assertEquals(View.GONE, progressBar.visibility)
    }
}
