package com.zaltavo.fxmobile

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

val context: Application get() = RuntimeEnvironment.getApplication()

/** The shadowed Bluetooth adapter, switched on. */
val bluetoothAdapter: BluetoothAdapter
    get() = context.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(true) }

val HttpServer.url get() = "http://127.0.0.1:${address.port}"

/** The launcher's WebView, the content view that MainActivity sets. */
fun webViewOf(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Polls [condition] for up to ten seconds, running the main looper's tasks in between. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        idleMain()
        if (condition()) return
        Thread.sleep(20)
    }
    assertTrue("condition not met in time", condition())
}

/** Runs [action] and returns the text of the Toast that it leads to. */
fun toastAfter(action: () -> Unit): String {
    val before = ShadowToast.shownToastCount()
    action()
    waitFor { ShadowToast.shownToastCount() > before }
    return ShadowToast.getTextOfLatestToast()
}
