/*
 * Holds the app's persisted settings and the fixed option lists shown to the user, and derives the
 * server address and the active printer from them. ConfigStore loads and saves an instance.
 * buildTargetUrl normalises serverUrl and appends businessId as a query parameter. activePrinter
 * resolves activePrinterId against printers, with fallbacks so callers always get a profile.
 */
package com.zaltavo.fxmobile

/**
 * Server preset
 */
data class ServerPreset(val name: String, val url: String)

/**
 * Model raportesh
 */
data class ReportModelDef(val value: String, val label: String)

/**
 * Konfigurimi global i aplikacionit (POS)
 */
data class AppConfig(
    val serverUrl: String = DEFAULT_SERVER_URL,
    val businessId: String = DEFAULT_BUSINESS_ID,
    val reportLang: String = "auto",
    val activePrinterId: String = "default",
    val printers: List<PrinterProfile> = listOf(defaultPrinter())
) {
    /**
     * An id that matches no profile falls back to the first profile, and an empty list falls back
     * to a fresh default, so this never throws.
     */
    fun activePrinter(): PrinterProfile =
        printers.firstOrNull { it.id == activePrinterId } ?: printers.firstOrNull() ?: defaultPrinter()

    fun buildTargetUrl(): String {
        var base = serverUrl.trim().ifBlank { DEFAULT_SERVER_URL }
        if (!base.startsWith("http://", true) && !base.startsWith("https://", true)) {
            base = "https://$base"
        }
        // Trailing slashes are stripped so the "/?" separator added below is never doubled.
        base = base.trimEnd('/')
        val bid = businessId.trim()
        // An empty business id yields the base with exactly one trailing slash.
        if (bid.isEmpty()) return "$base/"
        // If the URL already carries a businessid parameter, it wins and businessId is ignored.
        if (base.contains("businessid=", ignoreCase = true)) return base
        val sep = if (base.contains("?")) "&" else "/?"
        return "$base${sep}businessid=$bid"
    }

    companion object {
        /** Versioni i aplikacionit */
        const val APP_VERSION: String = "2.2.2"
        const val DEFAULT_SERVER_URL = "https://demo-ch.example"
        const val DEFAULT_BUSINESS_ID = "13111818302323"

        val SERVER_PRESETS = listOf(
            ServerPreset("demo-ch.example", "https://demo-ch.example"),
            ServerPreset("demo-al.example", "https://demo-al.example"),
            ServerPreset("shop-ch.example", "https://shop-ch.example"),
            ServerPreset("shop-de.example", "https://shop-de.example"),
            ServerPreset("shop-al.example", "https://shop-al.example"),
        )

        val REPORT_MODELS = listOf(
            ReportModelDef("banak", "Banak"),
            ReportModelDef("kuzhine", "Kuzhinë"),
            ReportModelDef("piceri", "Piceri"),
            ReportModelDef("zgare", "Zgarë"),
            ReportModelDef("fiskalpos", "FiskalPOS"),
            ReportModelDef("fiskal_long", "LongRechnung"),
            ReportModelDef("permbledhese", "Përmbledhëse"),
            ReportModelDef("raport_z", "Raporti Z"),
            ReportModelDef("raport_x", "Raporti X"),
        )

        /** The widths that PrinterProfile.fromJson accepts. */
        val PAPER_WIDTHS = listOf(58, 80, 110)

        val LANGUAGES = listOf(
            "auto" to "Auto (Pajisja)",
            "sq" to "Shqip (SQ)",
            "de" to "Deutsch (DE)",
            "en" to "English (EN)",
            "it" to "Italiano (IT)",
            "mk" to "Македонски (MK)",
        )

        /**
         * Its id "default" equals AppConfig's default activePrinterId, so a fresh config resolves
         * to this profile.
         */
        fun defaultPrinter() = PrinterProfile(
            id = "default",
            name = "Default",
            printMode = "server",
            transport = "ip",
            host = "",
            port = 9100,
            btAddress = "",
            btName = "",
            paperWidthMm = 80,
            reportModel = "fiskalpos",
        )
    }
}
