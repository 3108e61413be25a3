/*
 * Pins ReceiptBuilder's output for the settings screen and the printer. It checks how a fiscal
 * profile's template key depends on server, business id and language, the text and inverted spans
 * of the preview, and the ESC/POS bytes. One test edits a demo template, saves it to a local
 * PosServer and stops the server, then expects the same XML to drive the editor, the preview and
 * the printed bytes.
 */
package com.zaltavo.fxmobile

import android.graphics.Color
import android.text.style.BackgroundColorSpan
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiptBuilderTest {
    /**
     * The default profile is the fiscal model, and banak differs only in its report model.
     */
    private val fiscal = AppConfig.defaultPrinter()
    private val banak = fiscal.copy(reportModel = "banak")

    @Test
    fun fiscalTemplateKeyFollowsServerBusinessAndLanguage() {
        fun key(bid: String, url: String, lang: String) = ReceiptBuilder.templateKeyFor(fiscal, bid, url, lang)
        // Per the cases below, the "al" host gives fiskal_al in any language. The "de" host gives
        // fiskal_ger except for "sq" or a business id like "k12345678b". The "ch" host gives
        // fiskal_ger only for "de".
        assertEquals("fiskal_al", key("1", "https://shop-al.example", "de"))
        assertEquals("fiskal_ger", key("1", "https://shop-de.example", "en"))
        assertEquals("fiskal_al", key("1", "https://shop-de.example", "sq"))
        assertEquals("fiskal_al", key("k12345678b", "https://shop-de.example", "de"))
        assertEquals("fiskal_ger", key("1", "https://demo-ch.example", "de"))
        assertEquals("fiskal_al", key("1", "https://demo-ch.example", "en"))
        // A non-fiscal model keeps its own value as the key.
        assertEquals("banak", ReceiptBuilder.templateKeyFor(banak, "1", "https://shop-de.example", "de"))
    }

    @Test
    fun previewShowsInvertedLinesAndTheLanguagesDemo() {
        // Language "auto" takes the device's "de-DE" here. The demo has exactly one inverted line,
        // drawn with a black background span.
        val preview = ReceiptBuilder.buildPreviewSpannable(context, banak, "1", "https://shop-de.example", "auto", "de-DE")
        assertTrue(preview.contains(" THEKE / BAR ") && preview.contains("Tisch: 12"))
        val inverted = preview.getSpans(0, preview.length, BackgroundColorSpan::class.java)
        assertEquals(Color.BLACK, inverted.single().backgroundColor)
        // With "auto" and an "en" device, the German server still gives the German demo.
        val german = ReceiptBuilder.buildPreviewSpannable(context, fiscal, "1", "https://shop-de.example", "auto", "en")
        assertTrue(german.contains("Kassenbeleg"))
    }

    @Test
    fun editorTemplateSavedOnlineDrivesPreviewAndPrint() {
        val server = PosServer.start(0)
        val report = fiscal.copy(reportModel = "raport_z")
        val demo = ReceiptBuilder.getEditableXml(context, report, "1", server.url, "sq", "en")
        // The demo XML escapes "&" as "&amp;" in text.
        assertTrue(demo.contains("<line char=\"=\" />\n") && demo.contains(">ARKA &amp; LEVIZJET E ARKES</text>"))
        val xml = demo.replace("</receipt>",
            "  <row left=\"a&lt;b\" right=\"c&gt;d\" bold=\"true\" />\n  <qr value=\"https://q.example/?a=1&amp;b=2\" size=\"5\" />\n</receipt>")
        assertEquals(true, XmlTemplateSync.saveOnline(context, server.url, "1", "tok", "raport_z", xml).first)
        // The server stops right after the save, so the reads below are served from what the save
        // left locally.
        server.stop(0)

        assertEquals(xml, ReceiptBuilder.getEditableXml(context, report, "1", server.url, "sq", "en"))
        val preview = ReceiptBuilder.buildPreviewSpannable(context, report, "1", server.url, "sq", "en").toString()
        // For the default profile's width, a line of "=" fills 48 characters.
        assertTrue(preview.contains("ARKA & LEVIZJET E ARKES") && preview.contains("=".repeat(48)))
        // A row pads between its two sides to the full width: 3 + 42 spaces + 3 = 48. Attribute
        // escapes come out as plain "<" and ">", and a qr tag shows as a placeholder in the
        // preview.
        assertTrue(preview.contains("a<b" + " ".repeat(42) + "c>d") && preview.contains("[ QR CODE ]"))

        val bytes = ReceiptBuilder.buildEscPosBytes(context, report, "1", server.url, "sq", "en")
        // The decoded QR value must appear in the bytes, directly followed by this fixed run of
        // bytes.
        val qr = "https://q.example/?a=1&b=2".toByteArray() + byteArrayOf(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30)
        assertTrue(bytes.toList().windowed(qr.size).any { it == qr.toList() })
    }

    @Test
    fun testPrintBytesStartWithInitAndCodePageAndEndWithCut() {
        val bytes = ReceiptBuilder.buildEscPosBytes(context, banak, "1", "https://shop-al.example", "sq", "en")
        // Pins the fixed first five bytes and last six bytes of every job, as the test's name
        // describes.
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x74, 19), bytes.copyOf(5))
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 4, 0x1D, 0x56, 1), bytes.copyOfRange(bytes.size - 6, bytes.size))
        // The inverted title's text is followed by a fixed byte run.
        val invertedTitle = " BANAK ".toByteArray() + byteArrayOf(0x0A, 0x1D, 0x42, 0, 0x1D, 0x21, 0, 0x1B, 0x45, 0)
        assertTrue(bytes.toList().windowed(invertedTitle.size).any { it == invertedTitle.toList() })
    }
}
