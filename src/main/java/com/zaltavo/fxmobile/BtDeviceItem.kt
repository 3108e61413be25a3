/*
 * Holds a device's display name and its address as a plain value.
 */
package com.zaltavo.fxmobile

data class BtDeviceItem(
    val name: String,
    val address: String,
)
