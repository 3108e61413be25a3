package com.zaltavo.fxmobile

data class ServerPreset(val label: String, val url: String)
