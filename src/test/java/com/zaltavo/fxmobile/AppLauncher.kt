package com.zaltavo.fxmobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: starts the app on Robolectric, its host on these machines. It saves the server
 * given as -Dserver=URL in the settings, builds MainActivity through its lifecycle as Android
 * would, and prints the URL that the WebView loaded.
 * Run: mvn -B test -Dtest=AppLauncher -Dserver=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        System.getProperty("server")?.takeIf { it.isNotBlank() }?.let {
            ConfigStore.save(context, ConfigStore.load(context).copy(serverUrl = it))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("fxmobile started; WebView loaded ${shadowOf(webViewOf(activity)).lastLoadedUrl}")
    }
}
