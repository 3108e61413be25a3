/*
 * Drives MainActivity on Robolectric: the URL it loads and reloads in onResume, the settings menu,
 * and the "Android" bridge that the page calls. The print tests send base64 data to a local
 * RawPrinter file sink or to a shadowed Bluetooth socket and read the Toast that runAndToast
 * shows. The token test runs a local PosServer and waits for the background sync to fill the
 * template cache.
 */
package com.zaltavo.fxmobile

import android.Manifest
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * setup() runs create, start and resume, so onResume has already loaded the URL.
     */
    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Takes the bridge object that onCreate registered under "Android" on the shadowed WebView.
     */
    private fun bridgeOf(activity: MainActivity) =
        shadowOf(webViewOf(activity)).getJavascriptInterface("Android") as MainActivity.Bridge

    /**
     * NO_WRAP keeps line breaks out of the encoded text.
     */
    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Test
    fun loadsTargetUrlOfSavedConfigAndReloadsWhenItChanges() {
        ConfigStore.save(context, AppConfig(serverUrl = "http://127.0.0.1:8080", businessId = "77"))
        val controller = start()
        assertEquals("http://127.0.0.1:8080/?businessid=77", shadowOf(webViewOf(controller.get())).lastLoadedUrl)

        ConfigStore.save(context, AppConfig(serverUrl = "http://127.0.0.1:8080", businessId = "78"))
        // Pausing and resuming reruns onResume, which reloads only because the saved URL changed.
        controller.pause().resume()
        assertEquals("http://127.0.0.1:8080/?businessid=78", shadowOf(webViewOf(controller.get())).lastLoadedUrl)

        val activity = controller.get()
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        // Item 0 is the only menu item, and any item opens SettingsActivity.
        activity.onOptionsItemSelected(menu.getItem(0))
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun bridgePrintReachesPrinterOrTellsTheFailure() {
        val file = tmp.newFile()
        // Port 0 binds a free port, and everything the printer receives is appended to the file.
        val printer = RawPrinter.start(0, file.toPath())
        val raw = AppConfig.defaultPrinter().copy(printMode = "raw", host = "127.0.0.1", port = printer.localPort)
        ConfigStore.save(context, AppConfig(printers = listOf(raw)))
        val bridge = bridgeOf(start().get())

        // A blank host and a port of 0 mean the active profile is used, here the raw profile
        // pointing at the local printer.
        assertEquals("Fatura u dërgua te printeri.", toastAfter { bridge.print(base64("abc"), "", 0) })
        waitFor { file.readText() == "abc" }

        // The default config has no address for the printer, so the second print reaches the
        // printer only through the host and port passed explicitly.
        ConfigStore.save(context, AppConfig())
        assertEquals("Fatura u dërgua te printeri.", toastAfter { bridge.print(base64("xyz"), "127.0.0.1", printer.localPort) })
        // Both jobs land in the same file, so the text builds up to "abcxyz".
        waitFor { file.readText() == "abcxyz" }
        printer.close()

        // With no host and no address in the active profile, the failure message, naming the
        // profile, becomes the Toast.
        assertEquals("Nuk është konfiguruar IP ose Bluetooth te printeri aktiv (Default).",
            toastAfter { bridge.print(base64("q"), null, 0) })
    }

    @Test
    fun bridgePrintReachesBluetoothPrinter() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = bluetoothAdapter.getRemoteDevice("00:11:22:33:44:55")
        // The test expects the printed bytes on the output of the socket created here for that
        // device.
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val bt = AppConfig.defaultPrinter().copy(printMode = "raw", transport = "bt", btAddress = device.address)
        ConfigStore.save(context, AppConfig(printers = listOf(bt)))

        assertEquals("Fatura u dërgua te printeri.", toastAfter { bridgeOf(start().get()).print(base64("abc"), "", 0) })
        assertEquals("abc", String(shadowOf(socket).outputStreamSink.readNBytes(3)))
    }

    @Test
    fun tokenHandOffSyncsTemplatesFromServer() {
        val server = PosServer.start(0)
        // The template is saved under business "other", yet the test expects it in the cache of
        // business 77 after the sync.
        XmlTemplateSync.saveOnline(context, server.url, "other", "tok", "banak", "<receipt/>")
        ConfigStore.save(context, AppConfig(serverUrl = server.url, businessId = "77"))

        bridgeOf(start().get()).setToken("tok")
        // setToken syncs on a separate thread, so the test polls the cache instead of checking it
        // once.
        waitFor { XmlTemplateSync.getCachedTemplate(context, "77", "banak") == "<receipt/>" }
        assertEquals("tok", MainActivity.bearerToken)
        server.stop(0)
    }
}
