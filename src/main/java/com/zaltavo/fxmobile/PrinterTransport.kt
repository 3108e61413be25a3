/*
 * Sends raw print bytes to a printer over TCP or Bluetooth RFCOMM, and lists paired Bluetooth
 * devices to choose from. printBytesToProfile and printBase64FromWeb pick the transport from a
 * PrinterProfile or from the active printer in AppConfig, then hand the bytes to sendTcpRaw or
 * sendBluetoothRaw. Each send opens a new connection, writes all the data, waits briefly and then
 * closes. Failures reach the caller as IOException with user-facing messages.
 */
package com.zaltavo.fxmobile

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Base64
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

object PrinterTransport {

    /**
     * Returns null when the system service is not a BluetoothManager.
     */
    private fun getBluetoothAdapter(context: Context): BluetoothAdapter? {
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return mgr?.adapter
    }

    /**
     * Returns an empty list when Bluetooth is missing, off or not permitted; a device with a blank
     * name is labelled by its address, and labels are sorted case-insensitively.
     */
    fun listPairedBluetoothDevices(context: Context): List<BtDeviceItem> {
        return try {
            val adapter = getBluetoothAdapter(context) ?: return emptyList()
            if (!adapter.isEnabled) return emptyList()
            val paired = adapter.bondedDevices ?: return emptyList()
            paired.map { d ->
                BtDeviceItem(name = d.name?.takeIf { it.isNotBlank() } ?: d.address, address = d.address)
            }.sortedBy { it.name.lowercase() }
        } catch (_: SecurityException) {
            emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun sendTcpRaw(host: String, port: Int, data: ByteArray) {
        val cleanHost = host.trim()
        if (cleanHost.isEmpty()) throw IOException("Adresa IP e printerit është bosh.")
        // Falls back to 9100 when the port is out of range, so 0 or 70000 both become 9100.
        val cleanPort = if (port in 1..65535) port else 9100

        Socket().use { socket ->
            socket.tcpNoDelay = true
            // The 6000 ms here limits the connect; the soTimeout set afterwards only affects
            // reads.
            socket.connect(InetSocketAddress(cleanHost, cleanPort), 6000)
            socket.soTimeout = 6000
            val os = socket.getOutputStream()
            os.write(data)
            os.flush()
            // Gives the written data time to go out before use closes the socket.
            Thread.sleep(150)
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun sendBluetoothRaw(context: Context, address: String, data: ByteArray) {
        val cleanAddr = address.trim()
        if (cleanAddr.isEmpty()) throw IOException("Nuk është zgjedhur pajisje Bluetooth.")
        val adapter = getBluetoothAdapter(context) ?: throw IOException("Kjo pajisje nuk ka Bluetooth.")
        if (!adapter.isEnabled) throw IOException("Bluetooth është i fikur.")

        try {
            // Any failure here is ignored so that the connection attempt still goes ahead.
            adapter.cancelDiscovery()
        } catch (_: Exception) {
        }

        val device = adapter.getRemoteDevice(cleanAddr)
        var socket: BluetoothSocket? = null
        var lastError: Exception? = null

        // Socket creation strategies, tried in order until one connects.
        val attempts: List<() -> BluetoothSocket> = listOf(
            { device.createRfcommSocketToServiceRecord(SPP_UUID) },
            { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            {
                // Opens RFCOMM channel 1 by reflection instead of looking up the service UUID.
                val m = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                m.invoke(device, 1) as BluetoothSocket
            }
        )

        // The first socket that connects stays in socket and ends the loop; each failed socket is
        // closed, and its error is kept for the message below.
        for (create in attempts) {
            try {
                socket = create()
                socket.connect()
                break
            } catch (e: Exception) {
                lastError = e
                try {
                    socket?.close()
                } catch (_: Exception) {
                }
                socket = null
            }
        }

        // Reached with null only when all three attempts failed; the message reports the last
        // error.
        val usingSocket = socket ?: throw IOException(
            "Nuk u lidh me printerin Bluetooth ($cleanAddr): ${lastError?.message ?: "Gabim lidhjeje"}"
        )

        usingSocket.use { s ->
            val os = s.outputStream
            var offset = 0
            val chunkSize = 512
            // Writes in 512-byte chunks with 25 ms gaps, so 1200 bytes go out as 512, 512 and 176
            // with two pauses.
            while (offset < data.size) {
                val len = minOf(chunkSize, data.size - offset)
                os.write(data, offset, len)
                os.flush()
                offset += len
                if (offset < data.size) {
                    Thread.sleep(25)
                }
            }
            Thread.sleep(300)
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun printBytesToProfile(context: Context, profile: PrinterProfile, data: ByteArray) {
        // Profiles in "server" mode are refused instead of being printed directly.
        if (profile.printMode == "server") {
            throw IOException("Printeri '${profile.name}' është në modalitetin Server.")
        }
        // Any transport value other than "bt" is sent over TCP.
        if (profile.transport == "bt") {
            sendBluetoothRaw(context, profile.btAddress, data)
        } else {
            sendTcpRaw(profile.host, profile.port, data)
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun printBase64FromWeb(
        context: Context,
        config: AppConfig,
        dataBase64: String,
        overrideHost: String?,
        overridePort: Int?
    ) {
        val rawBytes = Base64.decode(dataBase64, Base64.DEFAULT)
        // A non-blank override host takes priority over the active printer, using 9100 when
        // overridePort is null.
        if (!overrideHost.isNullOrBlank()) {
            sendTcpRaw(overrideHost, overridePort ?: 9100, rawBytes)
            return
        }
        val active = config.activePrinter()
        // A "bt" printer with a blank address falls through to TCP if it has a host.
        if (active.transport == "bt" && active.btAddress.isNotBlank()) {
            sendBluetoothRaw(context, active.btAddress, rawBytes)
        } else if (active.host.isNotBlank()) {
            sendTcpRaw(active.host, active.port, rawBytes)
        } else {
            throw IOException("Nuk është konfiguruar IP ose Bluetooth te printeri aktiv (${active.name}).")
        }
    }

    /**
     * The standard Bluetooth Serial Port Profile UUID, used by the first two socket attempts.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
}
