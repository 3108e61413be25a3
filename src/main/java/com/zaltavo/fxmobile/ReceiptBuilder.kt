/*
 * Builds receipt content for a printer profile and renders it three ways: as a styled Android text
 * preview, as an ESC/POS byte stream, and as editable XML. Each render first resolves to a list of
 * ReceiptLine records plus an optional QR payload and label. A cached XML template for the
 * profile's template key is parsed when it yields lines; otherwise a demo receipt is generated
 * from the report model, language and fiscal country. Language resolution and template-key
 * selection run before either path, and the column count comes from paper width, so all padding
 * assumes a monospaced line of 32, 48 or 64 characters. The object keeps no state, so every call
 * recomputes from its arguments and the template cache.
 */
package com.zaltavo.fxmobile

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds receipt previews and ESC/POS bytes for a printer profile, either from a cached
 * XML template or, when none is cached, from built-in demo data.
 */
object ReceiptBuilder {

    // Characters per line for a paper width.
    fun colsForWidth(paperWidthMm: Int) = when (paperWidthMm) {
        // Only 58 and 110 are special-cased; any other width, such as 80, gets 48 columns. padRow,
        // pad4Cols, sep and the preview centering all use this count, so changing it reflows every
        // receipt.
        58 -> 32
        110 -> 64
        else -> 48
    }

    /**
     * Language of a template: the configured language unless it is "auto" or blank,
     * otherwise the first two letters of the browser language if supported, else "".
     */
    fun resolveLanguage(configLang: String, browserLang: String): String {
        // An explicit setting wins and is only lowercased, so "DE" becomes "de"; unlike the
        // browser path, it is not checked against the supported list.
        if (configLang != "auto" && configLang.isNotBlank()) return configLang.lowercase()
        // Only the first two letters of the browser value are kept, so "de-CH" and "DE_at" both
        // become "de"; any language outside the five listed falls to the fallback value.
        return browserLang.lowercase().take(2).let { if (it == "de" || it == "en" || it == "it" || it == "mk" || it == "sq") it else "" }
    }

    /** Which country's fiscal template to use, derived from business id, server URL and language. */
    fun detectFiscalCountry(businessId: String, serverUrl: String, effectiveLang: String): String {
        // Trimming and uppercasing let the business-id pattern below match input such as "
        // k12345678a ".
        val bid = businessId.trim().uppercase()
        val url = serverUrl.lowercase()
        // Checks run in priority order. An "-al" marker in the URL decides first, before the id
        // pattern and before any "-de" marker, so a URL containing both gives AL.
        if (url.contains("-al")) return "AL"
        // matches() requires the whole id to be one letter, eight digits and one letter; such an
        // id forces AL even on a "-de" server.
        if (bid.matches(Regex("[A-Z]\\d{8}[A-Z]"))) return "AL"
        // On "-ch" or "-de" servers, Albanian language still picks AL. "-de" otherwise picks DE,
        // while "-ch" falls through to the language check: "-ch" with "de" gives DE, and "-ch"
        // with "en" gives AL.
        if (url.contains("-ch") || url.contains("-de")) {
            if (effectiveLang == "sq") return "AL"
            if (url.contains("-de")) return "DE"
        }
        if (effectiveLang == "de") return "DE"
        // Any case not caught above, including a language that resolved to nothing, defaults to
        // AL.
        return "AL"
    }

    /** Template key for a profile; fiscal printers get a country-specific key. */
    fun templateKeyFor(profile: PrinterProfile, businessId: String, serverUrl: String, effectiveLang: String): String =
        if (profile.reportModel == "fiskalpos") {
            // Only the fiskalpos model is split by country. It reuses detectFiscalCountry, so the
            // template key and the demo fiscal layout in buildDefaultReceiptData agree for the
            // same inputs. Every other model uses its lowercased name as the key.
            if (detectFiscalCountry(businessId, serverUrl, effectiveLang) == "AL") "fiskal_al" else "fiskal_ger"
        } else profile.reportModel.lowercase()

    /**
     * Puts left and right text at opposite ends of a cols-wide line. Left is cut to leave room for
     * right plus one space: with cols 32 and right "1,200.00 ALL" (12 chars), maxLeft is 19, so a
     * 40-char left is cut to 19 and the gap is 1. Right is never cut. Because of the floor of 4
     * and the minimum gap of 1, a right part longer than cols-5 makes the row exceed cols: a
     * 30-char right on 32 cols gives 4+1+30 = 35.
     */
    private fun padRow(left: String, right: String, cols: Int): String {
        val maxLeft = (cols - right.length - 1).coerceAtLeast(4)
        val l = if (left.length > maxLeft) left.take(maxLeft) else left
        val gap = (cols - l.length - right.length).coerceAtLeast(1)
        return l + " ".repeat(gap) + right
    }

    /**
     * 4-column row: c1 fills the remaining width (truncated or padded), c2..c4 are
     * fixed-width columns, right-aligned.
     */
    private fun pad4Cols(c1: String, c2: String, c3: String, c4: String, cols: Int): String {
        // Column widths add up to cols while w1 stays above its floor: cols 48 gives w1 20
        // (20+5+9+11+3 = 48), and cols 64 gives w4 13 and w1 34. On 32 columns w1 would be 4, so
        // the floor of 10 makes rows 38 wide; appendItemsTable uses this layout only when the
        // paper is not 58mm or narrower.
        val w2 = 5
        val w3 = 9
        val w4 = if (cols >= 64) 13 else 11
        val w1 = (cols - w2 - w3 - w4 - 3).coerceAtLeast(10) // -3 = three inter-column single spaces
        // The name column is cut or padded to exactly w1 so the later columns line up. c2..c4 are
        // cut to their width before right-aligning, so an over-long value loses its trailing
        // characters.
        val s1 = if (c1.length > w1) c1.take(w1) else c1.padEnd(w1)
        val s2 = c2.take(w2).padStart(w2)
        val s3 = c3.take(w3).padStart(w3)
        val s4 = c4.take(w4).padStart(w4)
        return "$s1 $s2 $s3 $s4"
    }

    /**
     * Always returns exactly cols characters. Longer text is cut; shorter text is padded on both
     * sides with any odd space on the right, so 11 chars on 32 cols gives 10 spaces left and 11
     * right. The preview uses this for inverted centered lines so the dark band spans the full
     * width.
     */
    private fun centerFill(text: String, cols: Int): String {
        if (text.length >= cols) return text.take(cols)
        val left = (cols - text.length) / 2
        val right = cols - text.length - left
        return " ".repeat(left) + text + " ".repeat(right)
    }

    /**
     * A rule of cols copies of ch. Since colsForWidth never returns fewer than 32, every rule
     * built here meets getEditableXml's 16-character threshold and serializes as a line element.
     */
    private fun sep(cols: Int, ch: Char = '-'): String = ch.toString().repeat(cols)

    /**
     * One output line with its styling, shared by XML serialization, parsing, the preview and the
     * ESC/POS writer. align and size are small integer codes mapped to XML attributes in
     * getEditableXml, read back in parseXmlToReceipt, and interpreted in buildPreviewSpannable and
     * buildEscPosBytes, so a new code has to be handled in all four.
     */
    private data class ReceiptLine(
        val text: String,
        val align: Int = 0, // 0 left, 1 center, 2 right
        val bold: Boolean = false,
        val size: Int = 0,   // 0 normal, 1 double height, 2 double width and height
        val invert: Boolean = false,
        val underline: Boolean = false,
        val fontB: Boolean = false,
    )

    /** Sample article for the demo receipts. */
    private data class DemoItem(
        val name: String,
        val qty: String,
        val price: String,
        val total: String,
        val taxCode: String,
        val extra: String = "",
        val without: String = "",
    )

    // ── Shared demo line emitters ──

    /**
     * Item table: on 58mm paper the name gets its own line followed by quantity, price and
     * total; wider paper uses one 4-column row per item. German receipts append the tax code.
     */
    private fun appendItemsTable(
        lines: MutableList<ReceiptLine>,
        items: List<DemoItem>,
        cols: Int,
        is58: Boolean,
        isGerman: Boolean,
    ) {
        // is58 is true for any width up to 58, not only 58 itself, so narrower widths get the
        // stacked layout even though colsForWidth gives them 48 columns.
        if (is58) {
            lines.add(ReceiptLine(
                if (isGerman) "Artikel / Men. x Preis   Betrag" else "Pershkrim / Sasia x Cmimi Vlera",
                bold = true, fontB = true,
            ))
            lines.add(ReceiptLine(sep(cols, '-')))
            for (it in items) {
                lines.add(ReceiptLine(it.name, bold = true))
                // Quantity and price are joined on the left and the total sits at the right edge
                // via padRow. In German the tax code follows the total, so it counts toward the
                // right part and can shorten the left.
                lines.add(ReceiptLine(padRow("  " + it.qty + "" + it.price, if (isGerman) "${it.total} ${it.taxCode}" else it.total, cols)))
                // Extras and removals get their own small-font lines under the item, only when
                // present; both layouts handle them the same way.
                if (it.extra.isNotEmpty()) lines.add(ReceiptLine("   + ${it.extra}", fontB = true))
                if (it.without.isNotEmpty()) lines.add(ReceiptLine("" + it.without, fontB = true))
            }
        } else {
            lines.add(ReceiptLine(
                if (isGerman) pad4Cols("Artikel", "", "Preis", "Betrag", cols) else pad4Cols("Pershkrim", "Sasia", "Cmimi", "Vlera", cols),
                bold = true, fontB = true,
            ))
            lines.add(ReceiptLine(sep(cols, '-')))
            for (it in items) {
                // Each item is one bold row. In German the tax code is appended to the total
                // inside the fourth column, which pad4Cols cuts to 11 or 13 characters.
                lines.add(ReceiptLine(pad4Cols(it.name, it.qty + "", it.price, if (isGerman) "${it.total} ${it.taxCode}" else it.total, cols), bold = true))
                if (it.extra.isNotEmpty()) lines.add(ReceiptLine("   + ${it.extra}", fontB = true))
                if (it.without.isNotEmpty()) lines.add(ReceiptLine("" + it.without, fontB = true))
            }
        }
    }

    // ── Default demo builders ──

    private fun buildDefaultReceiptData(profile: PrinterProfile, businessId: String, serverUrl: String, effectiveLang: String): BuiltReceipt {
        val cols = colsForWidth(profile.paperWidthMm)
        val is58 = profile.paperWidthMm <= 58
        // Both timestamps use the device's default locale and the clock at call time, so every
        // preview and print shows the current date rather than a stored one.
        val now = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date())
        val today = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date())

        val lines = mutableListOf<ReceiptLine>()

        // Only the fiskalpos and fiskal_long branches assign the QR fields. Every other model
        // leaves them null, so no QR is previewed or printed for it.
        var qrData: String? = null
        var qrLabel: String? = null

        val bidDisplay = businessId.ifBlank { "" }
        // Models are matched case-sensitively, while templateKeyFor lowercases them. A model with
        // no branch leaves lines empty and both QR fields null.
        when (profile.reportModel) {
            "raport_x", "raport_z" -> {
                // X and Z reports share one layout. isZ swaps the title, the period label, the
                // closing label and the footer, and only the X report gets the interim-report
                // subtitle.
                val isZ = profile.reportModel == "raport_z"
                val isDe = effectiveLang == "de"
                val cur = if (isDe) "" else "ALL"

                lines.add(ReceiptLine("MUSTERFIRMA DEMO", align = 1, bold = true, size = 2))
                lines.add(ReceiptLine("Musterstrasse 1, Musterstadt", align = 1, fontB = true))
                lines.add(ReceiptLine(sep(cols, '='), align = 0))
                val titleLine = if (isZ) " RAPORTI Z " else " RAPORTI X "
                // Inverted, double-size centered title. The spaces around the text widen the dark
                // band, and the preview's centerFill stretches it to the full line.
                lines.add(ReceiptLine(titleLine, align = 1, bold = true, size = 2, invert = true))

                if (!isZ) {
                    lines.add(ReceiptLine(if (isDe) "ZWISCHENBERICHT" else "RAPORT I NDERMJETEM", align = 1, bold = true, fontB = true))
                }

                // Dates and general run details
                val dateLabel = if (isZ) "" else "Periudha:"
                lines.add(ReceiptLine(padRow(dateLabel, "$today - $today", cols), bold = true, fontB = true))
                val resetLabel = if (isZ) "Mbyllur:" else "Gjeneruar:"
                lines.add(ReceiptLine(padRow(resetLabel, now, cols), fontB = true))
                lines.add(ReceiptLine(padRow("Fatura e pare:", "$today 08:15", cols), fontB = true))
                lines.add(ReceiptLine(padRow("Fatura e fundit:", now, cols), fontB = true))
                lines.add(ReceiptLine(sep(cols, '-')))

                // Customer flow entries
                lines.add(ReceiptLine(padRow("Numri i faturave:", "128", cols), bold = true))
                lines.add(ReceiptLine(padRow("", "342", cols)))
                lines.add(ReceiptLine(padRow("Kliente:", "128", cols)))
                lines.add(ReceiptLine(padRow("Mesatarja per klient:", "679.69 $cur", cols), fontB = true))
                lines.add(ReceiptLine(padRow("Brenda lokalit:", "" + cur, cols), fontB = false))
                lines.add(ReceiptLine(padRow("Jashte lokalit:", "" + cur, cols), fontB = false))
                lines.add(ReceiptLine(sep(cols, '='), align = 0))

                // Sold products summary
                lines.add(ReceiptLine("", bold = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Kodi  Artikulli" else "Kodi  Artikulli", "Sasia   Vlera", cols), bold = true, fontB = true))
                lines.add(ReceiptLine(padRow("001   Espresso", "", cols), fontB = true))
                lines.add(ReceiptLine(padRow("014   Pizza Margherita", "", cols), fontB = true))
                lines.add(ReceiptLine(padRow("", "", cols), fontB = true))
                lines.add(ReceiptLine(sep(cols, '='), align = 0))

                // Tax summary
                lines.add(ReceiptLine("", bold = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Norma   Neto" else "Norma   Neto", "", cols), bold = true, fontB = true))
                lines.add(ReceiptLine(padRow("", "", cols), fontB = true))
                lines.add(ReceiptLine(sep(cols, '='), align = 0))

                // Sales and payment tracking box
                val paySalesLabel = if (isDe) "UMSATZUEBERSICHT" else "PERMBLEDHJA E QARKULLIMIT"
                lines.add(ReceiptLine(paySalesLabel, bold = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Barumsatz:" else "Shitje Kesh:", "" + cur, cols)))
                lines.add(ReceiptLine(padRow(if (isDe) "Kartenumsatz:" else "Shitje Karte:", "" + cur, cols)))
                lines.add(ReceiptLine(padRow(if (isDe) "Voucher:" else "Voucher:", "0.00 $cur", cols)))
                lines.add(ReceiptLine(padRow(if (isDe) "Shitje Neto:" else "Shitje Neto:", "" + cur, cols)))
                lines.add(ReceiptLine(sep(cols, '-')))
                lines.add(ReceiptLine(padRow(if (isDe) " SHITJE BRUTO" else " SHITJE BRUTO", "" + cur + " ", cols), bold = true, size = 1, invert = true))
                lines.add(ReceiptLine(sep(cols, '='), align = 0))

                // Voucher summary
                val voucherLabel = if (isDe) "GUTSCHEINE / VOUCHER" else "VOUCHER / KUPONA"
                lines.add(ReceiptLine(voucherLabel, bold = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Verkauft Bar:" else "Shitur Kesh:", "" + cur, cols), fontB = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Verkauft Karte:" else "Shitur Karte:", "" + cur, cols), fontB = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Eingeloest:" else "Perdorur (Voucher):", "" + cur, cols), fontB = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Voucher Delta:" else "Diferenca Voucher:", "" + cur, cols), bold = true, fontB = true))
                lines.add(ReceiptLine(sep(cols, '-')))

                // Bakshish/Tips summary
                val tipLabel = if (isDe) "TRINKGELD / BAKSHISH" else "BAKSHISH"
                lines.add(ReceiptLine(tipLabel, bold = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Trinkgeld Bar:" else "Bakshish Kesh:", "850.00 $cur", cols), fontB = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Trinkgeld Karte:" else "Bakshish Karte:", "600.00 $cur", cols), fontB = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Trinkgeld Gesamt:" else "Bakshish Total:", "" + cur, cols), bold = true, fontB = true))
                lines.add(ReceiptLine(sep(cols, '-')))

                // Total payments
                val payLabel = if (isDe) "ZAHLUNGSUEBERSICHT" else "PERMBLEDHJA E PAGESAVE"
                lines.add(ReceiptLine(payLabel, bold = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Barzahlungen gesamt:" else "Pagesa Kesh total:", "" + cur, cols), fontB = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Kartenzahlungen gesamt:" else "Pagesa Karte total:", "" + cur, cols), fontB = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Zahlungseingaenge gesamt:" else "", "" + cur, cols), bold = true, fontB = true))
                lines.add(ReceiptLine(sep(cols, '='), align = 0))

                // Cash movement
                val arkaLabel = if (isDe) "KASSENBESTAND & BEWEGUNGEN" else "ARKA & LEVIZJET E ARKES"
                lines.add(ReceiptLine(arkaLabel, bold = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Anfangsbestand (Dekl.):" else "Deklarimi fillestar:", "" + cur, cols), fontB = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Bar-Einnahmen:" else "Arketuar Kesh:", "" + cur, cols), fontB = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Einzahlungen (Depozit):" else "Depozitime ne arke:", "" + cur, cols), fontB = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Auszahlungen (Terheqje):" else "Terheqje nga arka:", "" + cur, cols), fontB = true))
                lines.add(ReceiptLine(sep(cols, '-')))

                // Soll Kassenbestand
                val sollLabel = if (isDe) " Soll-Kassenbestand" else ""
                lines.add(ReceiptLine(padRow(sollLabel, "" + cur + " ", cols), bold = true, invert = true))
                lines.add(ReceiptLine(sep(cols, '-')))

                // Movement detail log
                val moveDetailLabel = if (isDe) "Kassenbewegungen (Detail):" else "Levizjet e arkes (Detaje):"
                lines.add(ReceiptLine(moveDetailLabel, bold = true, fontB = true))
                lines.add(ReceiptLine(padRow("08:05 ${if (isDe) "Anfangsbestand" else "Deklarim ditor"}", "", cols), fontB = true))
                lines.add(ReceiptLine(padRow("13:20 ${if (isDe) "Einzahlung" else "Depozitim"}", "", cols), fontB = true))
                lines.add(ReceiptLine(padRow("17:45 ${if (isDe) "Auszahlung" else "Terheqje"}", "", cols), fontB = true))
                lines.add(ReceiptLine(sep(cols, '-')))

                // Cash corrections/returns
                val corrLabel = "Storno / Kthime:"
                lines.add(ReceiptLine(padRow(corrLabel, "" + cur, cols), fontB = true))
                lines.add(ReceiptLine(padRow("", "" + cur, cols), fontB = true))

                lines.add(ReceiptLine(padRow(if (isDe) "Kassenkennung:" else "Kodi i Arkes:", "POS-01", cols), fontB = true))
                lines.add(ReceiptLine(sep(cols, '='), align = 0))

                val footerLabel = if (isZ) "*** FUND RAPORTI Z ***" else "*** FUND RAPORTI X ***"
                lines.add(ReceiptLine(footerLabel, align = 1, bold = true, fontB = true))
            }

            "permbledhese" -> {
                // Subtotal receipt. German shows the business id in the header, EUR-style prices
                // and a SUMME EUR total. Other languages show a fixed NIPT placeholder and lek
                // prices. Both end with a line saying the receipt is not a tax invoice.
                val isDe = effectiveLang == "de"
                val cur = if (isDe) "" else "ALL"
                lines.add(ReceiptLine("MUSTERFIRMA DEMO", align = 1, bold = true, size = 2))
                lines.add(ReceiptLine("Musterstrasse 1, Musterstadt", align = 1))
                lines.add(ReceiptLine(if (isDe) "Steuernummer: $bidDisplay" else "NIPT: K00000000A", align = 1, fontB = true))
                lines.add(ReceiptLine(sep(cols, '='), align = 0))
                lines.add(ReceiptLine(if (isDe) "ZWISCHENRECHNUNG" else "FATURA PERMBLEDHESE", align = 1, bold = true, underline = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Tisch: 12" else "Tavolina: 12", now, cols), bold = true))
                lines.add(ReceiptLine(padRow(if (isDe) "Bediener: Arben" else "Operatori: Arben", "#1042", cols), fontB = true))
                lines.add(ReceiptLine(sep(cols, '-')))

                val items = if (isDe) listOf(
                    DemoItem("Espresso", "2", "3.20", "6.40", ""),
                    DemoItem("Pizza Margherita", "1", "11.50", "11.50", "", "Rucola"),
                    DemoItem("Mineralwasser 0.5L", "1", "3.10", "3.10", ""),
                ) else listOf(
                    DemoItem("Espresso Macchiato", "2", "150.00", "300.00", ""),
                    DemoItem("Pizza Margherita", "1", "750.00", "750.00", "", "Rukola"),
                    DemoItem("Uje Natyral 0.5L", "1", "150.00", "150.00", ""),
                )
                // Items go through the shared table, so the 58mm stacking and the column widths
                // match the fiscal demos.
                appendItemsTable(lines, items, cols, is58, isDe)

                lines.add(ReceiptLine(sep(cols, '-')))

                if (isDe) {
                    lines.add(ReceiptLine(padRow("Zwischensumme:", "", cols)))
                    lines.add(ReceiptLine(padRow("Rabatt (10%):", "", cols)))
                    lines.add(ReceiptLine(padRow("MwSt. Rabatt:", "", cols), fontB = true))
                    lines.add(ReceiptLine(padRow("MwSt. gesamt:", "", cols)))
                    lines.add(ReceiptLine(sep(cols, '=')))
                    lines.add(ReceiptLine(padRow(" SUMME EUR", "", cols), bold = true, size = 1, invert = true))
                    lines.add(ReceiptLine(sep(cols, '=')))
                    lines.add(ReceiptLine("Dies ist keine steuerliche Rechnung.", align = 1, fontB = true))
                    lines.add(ReceiptLine("Vielen Dank fuer Ihren Besuch!", align = 1, bold = true))
                } else {
                    lines.add(ReceiptLine(padRow("Nentotali:", "1,200.00 ALL", cols)))
                    lines.add(ReceiptLine(padRow("", "-120.00 ALL", cols)))
                    lines.add(ReceiptLine(padRow("", "-20.00 ALL", cols), fontB = true))
                    lines.add(ReceiptLine(padRow("", "180.00 ALL", cols)))
                    lines.add(ReceiptLine(sep(cols, '=')))
                    lines.add(ReceiptLine(padRow(" TOTALI", "" + cur + " ", cols), bold = true, size = 1, invert = true))
                    lines.add(ReceiptLine(sep(cols, '=')))
                    lines.add(ReceiptLine("Kjo nuk eshte fature tatimore.", align = 1, fontB = true))
                    lines.add(ReceiptLine("Faleminderit per viziten!", align = 1, bold = true))
                }
            }

            "piceri", "kuzhine", "banak", "zgare" -> {
                // The four ticket models differ only in title and item list. Because the branch
                // admits only those four, any model reaching else here is zgare.
                val title = when (profile.reportModel) {
                    "piceri" -> if (effectiveLang == "de") "PIZZERIA" else "PICERI"
                    "kuzhine" -> if (effectiveLang == "de") "KUECHE" else "KUZHINE"
                    "banak" -> if (effectiveLang == "de") "THEKE / BAR" else "BANAK"
                    else -> if (effectiveLang == "de") "GRILL" else "ZGARE"
                }
                lines.add(ReceiptLine(" $title ", align = 1, bold = true, size = 2, invert = true))
                lines.add(ReceiptLine(sep(cols, '='), align = 0))
                // On tickets the table line is bold and double height, larger than on the customer
                // receipts.
                lines.add(ReceiptLine(padRow(if (effectiveLang == "de") "Tisch: 12" else "Tavolina: 12", now, cols), bold = true, size = 1))
                lines.add(ReceiptLine(padRow(if (effectiveLang == "de") "Bediener: Arben" else "Operatori: Arben", "#1042", cols), fontB = true))
                lines.add(ReceiptLine(sep(cols, '-')))

                // Build formatted items
                val items = when (profile.reportModel) {
                    "piceri" -> listOf(
                        Triple("1x Pizza Margherita", "+ Rukola", ""),
                        Triple("1x Pizza Diavola", "", "PA: Ullinj"),
                        Triple("1x Calzone", "", ""),
                    )
                    "kuzhine" -> listOf(
                        Triple("2x Risotto me Kerpudha", "+ Djathe Parmezan", ""),
                        Triple("1x Sallate Cezar", "", ""),
                        Triple("1x Supe Perimesh", "", ""),
                    )
                    "banak" -> listOf(
                        Triple("2x Espresso Macchiato", "+ Qumesht pa laktoze", ""),
                        Triple("", "", "PA: Akull"),
                        Triple("2x Birre Korca 0.5L", "", ""),
                    )
                    else -> listOf( // zgare grill
                        Triple("", "+ Salce Kosi", ""),
                        Triple("1x Berxolle Vici", "", "ME: Patate Furre"),
                        Triple("1x Sallate Fshati", "", ""),
                    )
                }

                // Each Triple is destructured as item line, extra and modifier. Item lines are
                // bold and double height; extra and modifier are added as indented small-font
                // lines only when present.
                for ((main, ext, mod) in items) {
                    lines.add(ReceiptLine(main, bold = true, size = 1))
                    if (ext.isNotEmpty()) {
                        lines.add(ReceiptLine("   $ext", fontB = true))
                    }
                    if (mod.isNotEmpty()) {
                        lines.add(ReceiptLine("   $mod", fontB = true))
                    }
                }

                lines.add(ReceiptLine(sep(cols, '-')))
                // The footer identifies the printer profile and its paper width.
                lines.add(ReceiptLine(profile.name + " (" + profile.paperWidthMm + "", align = 1, fontB = true))
            }

            "fiskalpos" -> {
                // Uses the same country detection as the template key. AL gets the Albanian fiscal
                // invoice with lek items; anything else gets the German Kassenbeleg with euro
                // items.
                val fiscalCountry = detectFiscalCountry(businessId, serverUrl, effectiveLang)
                if (fiscalCountry == "AL") {
                    lines.add(ReceiptLine("MUSTERFIRMA DEMO", align = 1, bold = true, size = 2))
                    lines.add(ReceiptLine("Musterstrasse 1, Musterstadt", align = 1))
                    lines.add(ReceiptLine("", align = 1, fontB = true))
                    lines.add(ReceiptLine(sep(cols, '='), align = 0))
                    lines.add(ReceiptLine("FATURE TATIMORE", align = 1, bold = true, size = 1))
                    lines.add(ReceiptLine(padRow("Fatura Nr: 1042/2026", now, cols), bold = true))
                    lines.add(ReceiptLine(padRow("Tavolina: 12", "Operatori: op01", cols), fontB = true))
                    lines.add(ReceiptLine(sep(cols, '-')))
                    val itemsAl = listOf(
                        DemoItem("Espresso Macchiato", "2", "150.00", "300.00", ""),
                        DemoItem("Pizza Margherita", "1", "750.00", "750.00", "", "Rukola"),
                        DemoItem("Uje Natyral 0.5L", "1", "150.00", "150.00", ""),
                    )
                    appendItemsTable(lines, itemsAl, cols, is58, isGerman = false)
                    lines.add(ReceiptLine(sep(cols, '-')))
                    // Demo totals are fixed strings, not computed from the items. The items here
                    // sum to 300 + 750 + 150 = 1,200.00, which matches the subtotal, but nothing
                    // recomputes it if the items change.
                    lines.add(ReceiptLine(padRow("Nentotali:", "1,200.00 ALL", cols)))
                    lines.add(ReceiptLine(padRow("", "-120.00 ALL", cols)))
                    lines.add(ReceiptLine(padRow("", "-20.00 ALL", cols), fontB = true))
                    lines.add(ReceiptLine(padRow("Baza (Neto):", "900.00 ALL", cols)))
                    lines.add(ReceiptLine(padRow("", "180.00 ALL", cols)))
                    lines.add(ReceiptLine(padRow("Voucher / Kupon:", "-200.00 ALL", cols), bold = true))
                    lines.add(ReceiptLine(padRow("Bakshish:", "120.00 ALL", cols), bold = true))
                    lines.add(ReceiptLine(sep(cols, '=')))
                    lines.add(ReceiptLine(padRow(" TOTALI", "1,000.00 ALL ", cols), bold = true, size = 1, invert = true))
                    lines.add(ReceiptLine(sep(cols, '=')))
                    lines.add(ReceiptLine(padRow("", "", cols), bold = true, fontB = true))
                    lines.add(ReceiptLine(padRow("", "", cols), fontB = true))
                    lines.add(ReceiptLine(sep(cols, '-')))
                    lines.add(ReceiptLine(padRow("Kesh:", "800.00 ALL", cols), bold = true))
                    lines.add(ReceiptLine(padRow("Voucher / Kupon:", "200.00 ALL", cols), bold = true))
                    lines.add(ReceiptLine(padRow("Bakshish:", "120.00 ALL", cols), bold = true))
                    lines.add(ReceiptLine(sep(cols, '=')))
                    lines.add(ReceiptLine("", fontB = true))
                    lines.add(ReceiptLine("", fontB = true))
                    // The preview shows its QR placeholder whenever qrData is non-null, while the
                    // XML and ESC/POS outputs add a QR only when qrData is non-blank.
                    qrData = ""
                    qrLabel = "[ QR KODI FISKAL SHQIPERI ]"
                    lines.add(ReceiptLine(sep(cols, '=')))
                    lines.add(ReceiptLine("Faleminderit per viziten!", align = 1, bold = true))
                } else {
                    // The German fiscal receipt reuses the German items and adds a VAT breakdown,
                    // the payment lines and a TSE signature block before the QR fields.
                    lines.add(ReceiptLine("MUSTERFIRMA GMBH", align = 1, bold = true, size = 2))
                    lines.add(ReceiptLine("Musterstrasse 1, Musterstadt", align = 1, bold = true))
                    lines.add(ReceiptLine("12345 Musterstadt / Deutschland", align = 1))
                    lines.add(ReceiptLine("Steuernummer: $bidDisplay", align = 1, fontB = true))
                    lines.add(ReceiptLine("", align = 1, fontB = true))
                    lines.add(ReceiptLine(sep(cols, '='), align = 0))
                    lines.add(ReceiptLine("Kassenbeleg", align = 1, bold = true, size = 1))
                    lines.add(ReceiptLine(padRow("Beleg-Nr.: #1042", now, cols), bold = true))
                    lines.add(ReceiptLine(padRow("Bediener: Admin", "Kassen-ID: POS-01", cols), fontB = true))
                    lines.add(ReceiptLine("Tisch: 12", fontB = true))
                    lines.add(ReceiptLine(sep(cols, '-')))
                    val itemsDe = listOf(
                        DemoItem("Espresso", "2", "3.20", "6.40", ""),
                        DemoItem("Pizza Margherita", "1", "11.50", "11.50", "", "Rucola"),
                        DemoItem("Mineralwasser 0.5L", "1", "3.10", "3.10", ""),
                    )
                    appendItemsTable(lines, itemsDe, cols, is58, isGerman = true)
                    lines.add(ReceiptLine(sep(cols, '-')))
                    lines.add(ReceiptLine(padRow("Zwischensumme:", "", cols)))
                    lines.add(ReceiptLine(padRow("Rabatt (10%):", "", cols)))
                    lines.add(ReceiptLine(padRow("MwSt. Rabatt:", "", cols), fontB = true))
                    lines.add(ReceiptLine(padRow("SUMME:", "", cols), bold = true))
                    lines.add(ReceiptLine(padRow("Gutschein / Voucher:", "", cols), bold = true))
                    lines.add(ReceiptLine(padRow("TRINKGELD:", "", cols), bold = true))
                    lines.add(ReceiptLine(sep(cols, '=')))
                    lines.add(ReceiptLine(padRow(" GESAMT", "", cols), bold = true, size = 1, invert = true))
                    lines.add(ReceiptLine(sep(cols, '=')))
                    lines.add(ReceiptLine(padRow("", "MwSt.  Brutto", cols), bold = true, fontB = true))
                    lines.add(ReceiptLine(padRow("", "", cols), fontB = true))
                    lines.add(ReceiptLine(padRow("", "", cols), fontB = true))
                    lines.add(ReceiptLine(sep(cols, '-')))
                    lines.add(ReceiptLine("Zahlung (EUR):", bold = true, fontB = true))
                    lines.add(ReceiptLine(padRow("EC-Karte:", "", cols), bold = true))
                    lines.add(ReceiptLine(padRow("Gutschein / Voucher:", "", cols), bold = true))
                    lines.add(ReceiptLine(padRow("Trinkgeld:", "", cols), bold = true))
                    lines.add(ReceiptLine(sep(cols, '=')))
                    lines.add(ReceiptLine("TSE-SIGNATUR (KassenSichV)", align = 1, bold = true, fontB = true))
                    lines.add(ReceiptLine("", fontB = true))
                    lines.add(ReceiptLine("", fontB = true))
                    lines.add(ReceiptLine("", fontB = true))
                    lines.add(ReceiptLine("", fontB = true))
                    qrData = ""
                    qrLabel = ""
                    lines.add(ReceiptLine(sep(cols, '=')))
                    lines.add(ReceiptLine("Vielen Dank fuer Ihren Besuch!", align = 1, bold = true))
                }
            }

            "fiskal_long" -> {
                // German hospitality receipt: the same header and items as the German fiscal demo,
                // followed by a fill-in section with underscore blanks for occasion, guests, tip,
                // total and signature. The blank lines are fixed strings and are not padded to
                // cols.
                lines.add(ReceiptLine("MUSTERFIRMA GMBH", align = 1, bold = true, size = 2))
                lines.add(ReceiptLine("Musterstrasse 1, Musterstadt", align = 1, bold = true))
                lines.add(ReceiptLine("12345 Musterstadt / Deutschland", align = 1))
                lines.add(ReceiptLine("Steuernummer: $bidDisplay", align = 1, fontB = true))
                lines.add(ReceiptLine("", align = 1, fontB = true))
                lines.add(ReceiptLine(sep(cols, '='), align = 0))
                lines.add(ReceiptLine("RECHNUNG / BEWIRTUNGSBELEG", align = 1, bold = true, size = 1))
                lines.add(ReceiptLine(padRow("Beleg-Nr.: #1042", now, cols), bold = true))
                lines.add(ReceiptLine(padRow("Bediener: Admin", "Kassen-ID: POS-01", cols), fontB = true))
                lines.add(ReceiptLine("Tisch: 12", fontB = true))
                lines.add(ReceiptLine(sep(cols, '-')))
                val itemsLong = listOf(
                    DemoItem("Espresso", "2", "3.20", "6.40", ""),
                    DemoItem("Pizza Margherita", "1", "11.50", "11.50", "", "Rucola"),
                    DemoItem("Mineralwasser 0.5L", "1", "3.10", "3.10", ""),
                )
                appendItemsTable(lines, itemsLong, cols, is58, isGerman = true)

                lines.add(ReceiptLine(sep(cols, '-')))
                lines.add(ReceiptLine(padRow("SUMME:", "", cols), bold = true))
                lines.add(ReceiptLine(sep(cols, '=')))
                lines.add(ReceiptLine(padRow(" GESAMT", "", cols), bold = true, size = 1, invert = true))
                lines.add(ReceiptLine(sep(cols, '=')))

                lines.add(ReceiptLine("ANGABEN ZU BEWIRTUNGSAUFWENDUNGEN", align = 1, bold = true))
                lines.add(ReceiptLine("Datum: $now"))
                lines.add(ReceiptLine(""))
                lines.add(ReceiptLine("Anlass: _____________________________"))
                lines.add(ReceiptLine("Bewirtete Personen (Name, Firma):"))
                lines.add(ReceiptLine("1. __________________________________"))
                lines.add(ReceiptLine("2. __________________________________"))
                lines.add(ReceiptLine(padRow("Rechnungsbetrag:", "", cols), bold = true))
                lines.add(ReceiptLine("Trinkgeld:      _____________________"))
                lines.add(ReceiptLine("Gesamtbetrag:   _____________________"))
                lines.add(ReceiptLine("Unterschrift:   _____________________"))

                qrData = ""
                qrLabel = ""

                lines.add(ReceiptLine(sep(cols, '=')))
                lines.add(ReceiptLine("Vielen Dank fuer Ihren Besuch!", align = 1, bold = true))
            }
        }

        // Returned even when no lines were added; resolveReceipt passes it on without further
        // checks.
        return BuiltReceipt(lines, qrData, qrLabel)
    }

    // ── XML-driven print (template sync) ──

    /** Resolved print model: receipt lines plus optional QR payload and label. */
    private data class BuiltReceipt(
        val lines: List<ReceiptLine>,
        val qrData: String? = null,
        val qrLabel: String? = null,
    )

    /** Editable XML: the cached template if present, otherwise the demo receipt serialized to XML. */
    fun getEditableXml(
        context: Context,
        profile: PrinterProfile,
        businessId: String,
        serverUrl: String,
        configLang: String,
        browserLang: String,
    ): String {
        /**
         * Uses the same language and template-key resolution as resolveReceipt, so the editor
         * opens the template that previews and prints would look up.
         */
        val effectiveLang = resolveLanguage(configLang, browserLang)
        val templateKey = templateKeyFor(profile, businessId, serverUrl, effectiveLang)
        /**
         * The cache is keyed by business id and template key; a null or blank result counts as no
         * template.
         */
        val cached = XmlTemplateSync.getCachedTemplate(context, businessId, templateKey)
        /**
         * A cached template is returned exactly as stored, without checking that parseXmlToReceipt
         * finds any lines in it; resolveReceipt, by contrast, falls back to the demo in that case.
         */
        if (!cached.isNullOrBlank()) return cached

        /**
         * With no cached template, the demo receipt is serialized so the editor starts from what
         * would print. The codepage and width attributes and the cut element are written out, but
         * parseXmlToReceipt reads none of them; buildEscPosBytes fixes the code table and the cut
         * itself.
         */
        val built = buildDefaultReceiptData(profile, businessId, serverUrl, effectiveLang)
        val sb = StringBuilder()
        sb.appendLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        sb.appendLine("<receipt codepage=\"cp858\" width=\"${profile.paperWidthMm}\">")
        
        for (line in built.lines) {
            // Lines made only of '=' or '-' characters and at least 16 long become a line element
            // using their first character. Shorter dash runs stay as text. Rows from padRow are
            // written as already padded text, so their spacing stays fixed to this paper width.
            if (line.text.all { it == '=' || it == '-' } && line.text.length >= 16) {
                sb.append("  <line char=\"" + line.text[0] + "\" />\n")
            } else {
                // Attributes are written only for non-default values. This matches the parser,
                // which treats a missing attribute as left alignment, normal size and all flags
                // off.
                val attrs = StringBuilder()
                if (line.align == 1) attrs.append(" align=\"center\"")
                else if (line.align == 2) attrs.append(" align=\"right\"")
                
                if (line.bold) attrs.append(" bold=\"true\"")
                
                if (line.size == 2) attrs.append(" size=\"double\"")
                else if (line.size == 1) attrs.append(" size=\"double-h\"")
                
                if (line.invert) attrs.append(" invert=\"true\"")
                if (line.underline) attrs.append(" underline=\"true\"")
                if (line.fontB) attrs.append(" font=\"b\"")

                // Only &, < and > are escaped, because the text sits in element content;
                // parseXmlToReceipt's unescape reverses these entities.
                val escaped = line.text
                    .replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                sb.appendLine("  <text$attrs>$escaped</text>")
            }
        }
        
        /**
         * qrLabel is not serialized, so after a round trip parseXmlToReceipt supplies its generic
         * label instead.
         */
        if (!built.qrData.isNullOrBlank()) {
            // & and the double quote are escaped because the payload sits in a double-quoted
            // attribute, and attr() in the parser reads up to the next double quote.
            val escQr = built.qrData.replace("&", "&amp;").replace("\"", "&quot;")
            sb.appendLine("  <qr value=\"$escQr\" size=\"5\" />")
        }
        
        sb.appendLine("  <cut mode=\"partial\" />")
        sb.append("</receipt>")
        return sb.toString()
    }

    /** Parses a template's text/row/line/qr elements in document order. */
    private fun parseXmlToReceipt(xml: String, cols: Int): BuiltReceipt {
        val lines = mutableListOf<ReceiptLine>()
        var qrData: String? = null
        var qrLabel: String? = null

        // Finds the first name="value" pair, case-insensitively, in the tag's attribute text. Only
        // double-quoted values are recognized, and a missing attribute falls back to the defaults
        // chosen below.
        fun attr(attrs: String, name: String): String =
            Regex(name + "=\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(attrs)?.groupValues?.get(1).orEmpty()

        fun unescape(s: String): String = s
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")

        // Matches either a self-closing tag or an opening tag whose content runs to the nearest
        // closing tag of the same name (the \1 backreference), across newlines and in any letter
        // case. Only these four names are matched; receipt, cut and any other element are skipped.
        val tagRegex = Regex("""<(text|row|line|qr)([^>]*?)(?:/>|>(.*?)</\1>)""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        for (m in tagRegex.findAll(xml)) {
            val tag = m.groupValues[1].lowercase()
            val attrs = m.groupValues[2]
            // For a self-closing tag the content group is unmatched; inner is only used by text
            // elements.
            val inner = unescape(m.groupValues[3])

            // Style flags are read for every tag, but only text and row use them, and align is
            // applied only to text. Row lines are always left-aligned, and line rules take no
            // styling.
            val bold = attr(attrs, "bold").equals("true", true)
            val invert = attr(attrs, "invert").equals("true", true)
            val underline = attr(attrs, "underline").equals("true", true)
            val fontB = attr(attrs, "font").equals("b", true)
            val size = when (attr(attrs, "size").lowercase()) {
                "double" -> 2
                "double-h" -> 1
                else -> 0
            }
            val align = when (attr(attrs, "align").lowercase()) {
                "center" -> 1
                "right" -> 2
                else -> 0
            }

            when (tag) {
                "qr" -> {
                    // Only a non-blank value counts; with several qr elements, the last non-blank
                    // one wins. The label is always the generic one, because templates carry no
                    // label.
                    val v = unescape(attr(attrs, "value"))
                    if (v.isNotBlank()) {
                        qrData = v
                        qrLabel = "[ QR CODE ]"
                    }
                }
                "row" -> {
                    // A row is padded to the current cols at parse time, so the same template
                    // reflows for each paper width, unlike the pre-padded text that getEditableXml
                    // writes.
                    lines.add(
                        ReceiptLine(
                            padRow(
                                unescape(attr(attrs, "left")),
                                unescape(attr(attrs, "right")),
                                cols,
                            ),
                            bold = bold, size = size, invert = invert, underline = underline, fontB = fontB,
                        )
                    )
                }
                "line" -> {
                    // A missing char attribute gives '-' rules, and only the first character
                    // counts, so char="=*" draws '='.
                    val ch = attr(attrs, "char").firstOrNull() ?: '-'
                    lines.add(ReceiptLine(sep(cols, ch)))
                }
                "text" -> {
                    lines.add(
                        ReceiptLine(inner, align = align, bold = bold, size = size, invert = invert, underline = underline, fontB = fontB)
                    )
                }
            }
        }

        return BuiltReceipt(lines, qrData, qrLabel)
    }

    /**
     * Single source for preview and printing. A cached template is used only when it parses to at
     * least one line; otherwise the demo receipt for the profile is built. Both public renderers
     * call this, so they show the same content for the same inputs and cache state.
     */
    private fun resolveReceipt(
        context: Context,
        profile: PrinterProfile,
        businessId: String,
        serverUrl: String,
        configLang: String,
        browserLang: String,
    ): BuiltReceipt {
        val effectiveLang = resolveLanguage(configLang, browserLang)
        val cols = colsForWidth(profile.paperWidthMm)
        val templateKey = templateKeyFor(profile, businessId, serverUrl, effectiveLang)
        val cached = XmlTemplateSync.getCachedTemplate(context, businessId, templateKey)
        if (!cached.isNullOrBlank()) {
            val parsed = parseXmlToReceipt(cached, cols)
            if (parsed.lines.isNotEmpty()) return parsed
        }
        return buildDefaultReceiptData(profile, businessId, serverUrl, effectiveLang)
    }

    fun buildPreviewSpannable(
        context: Context,
        profile: PrinterProfile,
        businessId: String,
        serverUrl: String,
        configLang: String,
        browserLang: String,
    ): SpannableStringBuilder {
        val cols = colsForWidth(profile.paperWidthMm)
        val built = resolveReceipt(context, profile, businessId, serverUrl, configLang, browserLang)
        val ssb = SpannableStringBuilder()

        built.lines.forEachIndexed { idx, line ->
            val formatted = when {
                // Padding is added to the text itself so that the spans cover it. Inverted
                // centered lines are filled to exactly cols, and inverted left lines are padded
                // right to cols, so the band is full width. Plain centered lines pad only the
                // left: 12 chars on 32 cols get 10 spaces. Right-aligned lines pad to push the
                // text to the edge. Text longer than cols is left unchanged, except in centerFill,
                // which cuts it.
                line.invert && line.align == 1 -> centerFill(line.text, cols)
                line.invert -> line.text.let { if (it.length < cols) it.padEnd(cols) else it }
                line.align == 1 -> {
                    val pad = ((cols - line.text.length) / 2).coerceAtLeast(0)
                    " ".repeat(pad) + line.text
                }
                line.align == 2 -> {
                    val pad = (cols - line.text.length).coerceAtLeast(0)
                    " ".repeat(pad) + line.text
                }
                else -> line.text
            }

            // start and end bound this line within the builder, so each span styles one line only;
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps later appended text from taking on the style.
            val start = ssb.length
            ssb.append(formatted)
            val end = ssb.length

            if (line.bold) {
                ssb.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (line.underline) {
                ssb.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (line.invert) {
                ssb.setSpan(BackgroundColorSpan(Color.parseColor("#000000")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(ForegroundColorSpan(Color.WHITE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // Size codes scale the text only a little rather than doubling it: 1.18 for double and
            // 1.08 for double height. The 0.86 small-font factor applies only to size 0 lines, so
            // size wins when both are set.
            when (line.size) {
                2 -> ssb.setSpan(RelativeSizeSpan(1.18f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                1 -> ssb.setSpan(RelativeSizeSpan(1.08f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                else -> if (line.fontB) {
                    ssb.setSpan(RelativeSizeSpan(0.86f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            // A newline goes between lines but not after the last one; the QR block adds its own
            // leading line breaks.
            if (idx < built.lines.lastIndex) ssb.append('\n')
        }

        // Runs for any non-null qrData, even a blank one, and draws a text placeholder rather than
        // a scannable code. The fallback label covers a payload that has no label.
        built.qrData?.let {
            val label = built.qrLabel ?: "[ QR CODE ]"
            // padQr centers a 15-character block, and padLbl centers the label: "[ QR CODE ]" (11
            // chars) on 48 cols gets (48-11)/2 = 18 spaces.
            val padQr = ((cols - 15) / 2).coerceAtLeast(0)
            val padLbl = ((cols - label.length) / 2).coerceAtLeast(0)
            ssb.append("\n\n")
            val qrStart = ssb.length
            ssb.append(" ".repeat(padQr)).append("")
            ssb.append(" ".repeat(padQr)).append("")
            ssb.append(" ".repeat(padQr)).append("")
            ssb.append(" ".repeat(padLbl)).append(label)
            // One bold span covers the whole placeholder block, from the first padding through the
            // label.
            ssb.setSpan(StyleSpan(Typeface.BOLD), qrStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return ssb
    }

    /** ESC/POS bytes for a test print; line text is encoded as CP858. */
    fun buildEscPosBytes(
        context: Context,
        profile: PrinterProfile,
        businessId: String,
        serverUrl: String,
        configLang: String,
        browserLang: String,
    ): ByteArray {
        // Uses the same resolved receipt as the preview, so a test print matches what the preview
        // showed.
        val built = resolveReceipt(context, profile, businessId, serverUrl, configLang, browserLang)
        val out = ByteArrayOutputStream()
        // Resets the printer and then selects a character code table with ESC t, once for the
        // whole job; every text byte after this comes from encodeCp858.
        out.write(byteArrayOf(0x1B, '@'.code.toByte()))
        out.write(byteArrayOf(0x1B, 't'.code.toByte(), 19))

        for (line in built.lines) {
            // Each style command is sent before every line from that line's fields, so no line
            // depends on the previous line's state. align goes out as its raw code, matching ESC
            // a's left, center and right values.
            out.write(byteArrayOf(0x1B, 'a'.code.toByte(), line.align.toByte()))
            out.write(byteArrayOf(0x1B, 'M'.code.toByte(), if (line.fontB) 1 else 0))
            out.write(byteArrayOf(0x1B, 'E'.code.toByte(), if (line.bold) 1 else 0))
            out.write(byteArrayOf(0x1B, '-'.code.toByte(), if (line.underline) 1 else 0))
            out.write(byteArrayOf(0x1D, 'B'.code.toByte(), if (line.invert) 1 else 0))
            val sizeByte = when (line.size) {
                2 -> 0x11 // double width + height
                1 -> 0x01
                else -> 0x00
            }
            out.write(byteArrayOf(0x1D, '!'.code.toByte(), sizeByte.toByte()))

            // Text is sent as single-byte CP858 through encodeCp858, followed by the line feed
            // that prints it.
            out.write(encodeCp858(line.text))
            out.write('\n'.code)
            // Styles that were switched on are switched off again after the line feed. Alignment
            // is not reset, but the next line or the QR block sets it again.
            if (line.invert) out.write(byteArrayOf(0x1D, 'B'.code.toByte(), 0))
            if (line.size != 0) out.write(byteArrayOf(0x1D, '!'.code.toByte(), 0))
            if (line.underline) out.write(byteArrayOf(0x1B, '-'.code.toByte(), 0))
            if (line.fontB) out.write(byteArrayOf(0x1B, 'M'.code.toByte(), 0))
            if (line.bold) out.write(byteArrayOf(0x1B, 'E'.code.toByte(), 0))
        }

        // A QR is printed only for a non-blank payload, centered, with a line feed before and
        // after. Unlike the preview, no label is printed.
        built.qrData?.takeIf { it.isNotBlank() }?.let {
            out.write(byteArrayOf(0x1B, 'a'.code.toByte(), 1))
            out.write('\n'.code)
            writeEscPosQr(out, it)
            out.write('\n'.code)
        }

        // The job always ends with a paper feed and a cut, whatever the template's cut element
        // says.
        out.write(byteArrayOf(0x1B, 'd'.code.toByte(), 4))
        out.write(byteArrayOf(0x1D, 'V'.code.toByte(), 1))
        return out.toByteArray()
    }

    /** Writes the QR with GS ( k: model 2, module size 5, error level M, store the payload, print. */
    private fun writeEscPosQr(out: ByteArrayOutputStream, data: String) {
        // The payload is UTF-8 while the receipt text is CP858, so non-ASCII QR content keeps its
        // characters.
        val payload = data.toByteArray(Charsets.UTF_8)
        // The store command's length is the payload size plus three fixed bytes, split into low
        // and high bytes: a 300-byte payload gives 303, so pL is 47 and pH is 1.
        val pL = (payload.size + 3) and 0xFF
        val pH = ((payload.size + 3) shr 8) and 0xFF
        // The order matters: model, module size and error level are set first, then the data is
        // stored, and only then is the symbol printed.
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00))
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x05))
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31))
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, pL.toByte(), pH.toByte(), 0x31, 0x50, 0x30))
        out.write(payload)
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30))
    }

    /** Maps text to CP858 bytes; characters without a mapping become '?'. */
    private fun encodeCp858(text: String): ByteArray {
        // One byte is written per UTF-16 char, so the output length equals text.length; a
        // character outside the BMP is two chars and becomes two '?' bytes.
        val out = ByteArrayOutputStream(text.length)
        for (ch in text) {
            // Each listed letter gets a fixed single-byte value, and the bullet and both dashes
            // become an ASCII hyphen. Other printable ASCII passes through unchanged. Everything
            // else, including tab, newline and DEL, becomes '?' (0x3F).
            val b = when (ch) {
                'ç' -> 0x87
                'Ç' -> 0x80
                'ë' -> 0x89
                'Ë' -> 0xD3
                'ä' -> 0x84
                'Ä' -> 0x8E
                'ö' -> 0x94
                'Ö' -> 0x99
                'ü' -> 0x81
                'Ü' -> 0x9A
                'ß' -> 0xE1
                '€' -> 0xD5
                'é' -> 0x82
                'è' -> 0x8A
                'à' -> 0x85
                'ù' -> 0x97
                'ì' -> 0x8D
                'ò' -> 0x95
                '•' -> 0x2D
                '—', '–' -> 0x2D
                else -> if (ch.code < 0x20 || ch.code >= 0x7F) 0x3F else ch.code
            }
            out.write(b)
        }
        return out.toByteArray()
    }

}
