/*
 * Drives SettingsActivity through its public views and its buttons, found by label among the
 * children of root. The tests check saving and reloading the server settings, adding and switching
 * printer profiles, picking a paired Bluetooth device after the permission request, the preview
 * following the model, the test print in raw and server mode, and a template saved online and then
 * reset. Spinner changes act only after idleMain(), because their listeners run from the main
 * looper.
 */
package com.zaltavo.fxmobile

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Idling the main looper lets each spinner report its starting selection, which onPick skips,
     * before the test acts.
     */
    private fun start(): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idleMain() }

    private fun SettingsActivity.click(label: String) =
        (0 until root.childCount).map { root.getChildAt(it) }.first { it is Button && it.text == label }.performClick()

    private fun pickInLatestDialog(position: Int) = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position)

    @Test
    fun serverAndBusinessIdAreSavedAndReadBackAtNextStart() {
        val settings = start()
        settings.click("Zgjidh serverin")
        // Preset 3 fills in the shop-de URL, per the assertion below.
        pickInLatestDialog(3)
        settings.businessId.setText("555")
        // Index 2 of AppConfig.LANGUAGES stores the code "de".
        settings.language.setSelection(2)
        settings.click("Ruaj")
        // "Ruaj" finishes the screen after saving.
        assertTrue(settings.isFinishing)

        val again = start()
        assertEquals("https://shop-de.example", again.serverUrl.text.toString())
        assertEquals("555", again.businessId.text.toString())
        assertEquals("de", ConfigStore.load(context).reportLang)
    }

    @Test
    fun addedPrinterBecomesActiveAndSwitchingKeepsItsFields() {
        val settings = start()
        // The new profile becomes the shown one, so the next two edits apply to it.
        settings.click("Shto printer")
        settings.name.setText("Bar")
        // PAPER_WIDTHS[0] is 58, as the final assertion shows.
        settings.paperWidth.setSelection(0)
        settings.printers.setSelection(0)
        // Runs the listener, which collects Bar's edits before showing Default.
        idleMain()
        assertEquals("Default", settings.name.text.toString())
        settings.printers.setSelection(1)
        idleMain()
        settings.click("Ruaj")

        val saved = ConfigStore.load(context)
        assertEquals(listOf("Default", "Bar"), saved.printers.map { it.name })
        // The profile shown when "Ruaj" is clicked becomes the active one.
        assertEquals("Bar" to 58, saved.activePrinter().let { it.name to it.paperWidthMm })
    }

    @Test
    fun pairedBluetoothDeviceIsPickedAfterPermission() {
        val device = bluetoothAdapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Printeri BT")
        shadowOf(bluetoothAdapter).setBondedDevices(setOf(device))
        val settings = start()

        // The first click only requests BLUETOOTH_CONNECT, and no device dialog opens yet.
        settings.btDevice.performClick()
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(settings).lastRequestedPermission.requestedPermissions.single())
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Simulates the grant. onRequestPermissionsResult then reopens the picker, whose item 0 is
        // the single bonded device.
        settings.onRequestPermissionsResult(1, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), intArrayOf(PackageManager.PERMISSION_GRANTED))
        pickInLatestDialog(0)
        settings.click("Ruaj")

        val printer = ConfigStore.load(context).activePrinter()
        assertEquals("00:11:22:33:44:55" to "Printeri BT", printer.btAddress to printer.btName)
    }

    @Test
    fun previewFollowsTheChosenModel() {
        val settings = start()
        settings.reportModel.setSelection(AppConfig.REPORT_MODELS.indexOfFirst { it.value == "kuzhine" })
        idleMain()
        assertTrue(settings.preview.text.contains("KUZHINE"))
    }

    @Test
    fun testPrintReachesRawPrinterAndServerModeSaysSo() {
        val file = tmp.newFile()
        val printer = RawPrinter.start(0, file.toPath())
        val settings = start()
        // Mode index 1 is "raw", so the test print goes to the host and port typed next, through a
        // collect() that reads these unsaved fields.
        settings.mode.setSelection(1)
        settings.host.setText("127.0.0.1")
        settings.port.setText("${printer.localPort}")
        assertEquals("Printimi prove u dërgua.", toastAfter { settings.click("Printim prove") })
        // The first two bytes the printer receives are the start of the job that
        // ReceiptBuilderTest pins.
        waitFor { file.readBytes().take(2) == listOf<Byte>(0x1B, 0x40) }
        printer.close()

        settings.mode.setSelection(0)
        // In server mode, the test print fails with this message, and runAndToast shows it.
        assertEquals("Printeri 'Default' është në modalitetin Server.", toastAfter { settings.click("Printim prove") })
    }

    @Test
    fun templateSavedOnlineShowsInPreviewUntilReset() {
        val server = PosServer.start(0)
        // The buttons send MainActivity's shared token, so it is set before the clicks and cleared
        // at the end to keep other tests unaffected.
        MainActivity.bearerToken = "tok"
        val settings = start()
        settings.serverUrl.setText(server.url)
        settings.reportModel.setSelection(AppConfig.REPORT_MODELS.indexOfFirst { it.value == "banak" })
        idleMain()
        settings.editor.setText("<receipt><text>NGA SERVERI</text></receipt>")

        assertEquals("Modeli u ruajt online në server.", toastAfter { settings.click("Ruaj online") })
        // After a successful save, refresh reloads both views, and the preview shows exactly the
        // saved text.
        assertEquals("NGA SERVERI", settings.preview.text.toString())
        assertEquals("<receipt><text>NGA SERVERI</text></receipt>", settings.editor.text.toString())

        assertEquals("Modeli u rikthye në standard (online).", toastAfter { settings.click("Rikthe standardin") })
        // Reset brings back the built-in banak template in both the preview and the editor.
        assertTrue(settings.preview.text.contains(" BANAK ") && settings.editor.text.contains("BANAK"))
        server.stop(0)
        MainActivity.bearerToken = ""
    }
}
