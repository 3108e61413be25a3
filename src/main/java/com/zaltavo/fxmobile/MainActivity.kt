/*
 * The launcher: opens the POS web app of the saved settings in a WebView and gives the page a
 * JavaScript bridge ("Android") to print its ESC/POS data and to hand over its bearer token.
 * The action bar's menu opens SettingsActivity; back from it, a changed target URL is loaded.
 */
package com.zaltavo.fxmobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import kotlin.concurrent.thread

class MainActivity : Activity() {
    private lateinit var webView: WebView
    private var loadedUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(Bridge(), "Android")
        setContentView(webView)
    }

    override fun onResume() {
        super.onResume()
        val url = ConfigStore.load(this).buildTargetUrl()
        if (url != loadedUrl) {
            loadedUrl = url
            webView.loadUrl(url)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add("Cilësimet").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        startActivity(Intent(this, SettingsActivity::class.java))
        return true
    }

    /** What the web app calls; each call comes on a background thread of the WebView. */
    inner class Bridge {
        /** A blank host or a port of 0 means none: the active printer is used. */
        @JavascriptInterface
        fun print(dataBase64: String, host: String?, port: Int) = runAndToast {
            PrinterTransport.printBase64FromWeb(
                applicationContext, ConfigStore.load(applicationContext), dataBase64,
                host?.takeIf { it.isNotBlank() }, port.takeIf { it != 0 }
            )
            "Fatura u dërgua te printeri."
        }

        @JavascriptInterface
        fun setToken(token: String) {
            bearerToken = token
            val config = ConfigStore.load(applicationContext)
            thread { XmlTemplateSync.syncFromServer(applicationContext, config.serverUrl, config.businessId, token) }
        }
    }

    companion object {
        /** The web app's bearer token, kept in memory while the app runs. */
        @Volatile
        var bearerToken = ""
    }
}

/** Runs [job] off the main thread, then shows in a Toast the message that it returns, or its error's. */
fun Activity.runAndToast(job: () -> String) {
    thread {
        val message = try {
            job()
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }
}
