/*
 * Checks how AppConfig turns the server and business id into the WebView's URL, how it picks the
 * active printer, and how ConfigStore round-trips and repairs stored JSON. The last test writes
 * raw JSON straight into the preferences that ConfigStore.load reads, so it can feed in values
 * that save would never produce.
 */
package com.zaltavo.fxmobile

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    /**
     * Writes the raw text under the preferences file and key that ConfigStore.load reads, skipping
     * save. commit() writes synchronously, so the next load sees the text.
     */
    private fun store(raw: String) = context.getSharedPreferences("fxmobile_prefs_v2", Context.MODE_PRIVATE)
        .edit().putString("config_json", raw).commit()

    @Test
    fun buildTargetUrlNormalisesServerAndBusinessId() {
        assertEquals("https://pos.example/?businessid=42", AppConfig(serverUrl = " pos.example/ ", businessId = " 42 ").buildTargetUrl())
        // An existing query gets "&businessid=" instead of a second "?", and an http scheme is
        // kept.
        assertEquals("http://pos.example/app?x=1&businessid=42", AppConfig(serverUrl = "http://pos.example/app?x=1", businessId = "42").buildTargetUrl())
        // A businessid already in the server URL wins over the configured one.
        assertEquals("https://pos.example/?businessid=7", AppConfig(serverUrl = "https://pos.example/?businessid=7", businessId = "42").buildTargetUrl())
        // A blank business id adds no parameter, and the doubled slash collapses to one.
        assertEquals("https://pos.example/", AppConfig(serverUrl = "https://pos.example//", businessId = " ").buildTargetUrl())
        // A blank server falls back to AppConfig.DEFAULT_SERVER_URL.
        assertEquals("${AppConfig.DEFAULT_SERVER_URL}/?businessid=1", AppConfig(serverUrl = " ", businessId = "1").buildTargetUrl())
    }

    @Test
    fun activePrinterFallsBackToFirstThenDefault() {
        val bar = AppConfig.defaultPrinter().copy(id = "bar")
        // An unknown active id falls back to the first profile, and an empty list falls back to
        // defaultPrinter().
        assertEquals(bar, AppConfig(activePrinterId = "gone", printers = listOf(bar)).activePrinter())
        assertEquals(AppConfig.defaultPrinter(), AppConfig(activePrinterId = "gone", printers = emptyList()).activePrinter())
    }

    @Test
    fun saveAndLoadRoundTrip() {
        val config = AppConfig(
            serverUrl = "https://shop-de.example", businessId = "99", reportLang = "de", activePrinterId = "p2",
            printers = listOf(
                AppConfig.defaultPrinter(),
                PrinterProfile("p2", "Bar", "raw", "bt", "127.0.0.1", 9101, "00:11:22:33:44:55", "BT", 58, "banak"),
            ),
        )
        ConfigStore.save(context, config)
        assertEquals(config, ConfigStore.load(context))
    }

    @Test
    fun loadRepairsOrDropsBadStoredValues() {
        // Nothing stored yet gives the default config.
        assertEquals(AppConfig(), ConfigStore.load(context))
        store("""{"serverUrl":"","businessId":"5","printers":[]}""")
        assertEquals(AppConfig(businessId = "5"), ConfigStore.load(context))
        // An unknown printMode becomes "server", a width of 100 becomes 80, and port 70000 is
        // capped at 65535, while the id is kept.
        store("""{"activePrinterId":"x","printers":[{"id":"x","printMode":"usb","paperWidthMm":100,"port":70000}]}""")
        val printer = ConfigStore.load(context).activePrinter()
        assertEquals(listOf("x", "server", "80", "65535"), listOf(printer.id, printer.printMode, "${printer.paperWidthMm}", "${printer.port}"))
        // Truncated JSON drops the whole stored value, not only the broken part.
        store("""{"serverUrl":"https://x.example","printers":[""")
        assertEquals(AppConfig(), ConfigStore.load(context))
    }
}
