/*
 * Describes one printer: whether printing goes through the server or raw, how the printer is
 * reached (IP host and port, or Bluetooth address), its paper width and its report model. toJson
 * and fromJson form the round trip that ConfigStore uses. fromJson also normalises the stored
 * values.
 */
package com.zaltavo.fxmobile

import org.json.JSONObject

/**
 * Profil per printer
 */
data class PrinterProfile(
    val id: String,
    val name: String,
    /** server ose raw */
    val printMode: String = "server",
    /** ip ose bt */
    val transport: String = "ip",
    val host: String = "",
    val port: Int = 9100,
    val btAddress: String = "",
    val btName: String = "",
    val paperWidthMm: Int = 80,
    val reportModel: String = "fiskalpos",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("printMode", printMode)
        put("transport", transport)
        put("host", host)
        put("port", port)
        put("btAddress", btAddress)
        put("btName", btName)
        put("paperWidthMm", paperWidthMm)
        put("reportModel", reportModel)
    }

    companion object {
        fun fromJson(obj: JSONObject): PrinterProfile = PrinterProfile(
            id = obj.optString("id", "default"),
            name = obj.optString("name", "Default"),
            printMode = if (obj.optString("printMode", "server") == "raw") "raw" else "server",
            transport = if (obj.optString("transport", "ip") == "bt") "bt" else "ip",
            host = obj.optString("host", ""),
            port = obj.optInt("port", 9100).coerceIn(1, 65535),
            btAddress = obj.optString("btAddress", ""),
            btName = obj.optString("btName", ""),
            paperWidthMm = obj.optInt("paperWidthMm", 80).let {
                // An unsupported width such as 100 falls back to 80.
                if (it in AppConfig.PAPER_WIDTHS) it else 80
            },
            reportModel = obj.optString("reportModel", "fiskalpos"),
        )
    }
}
