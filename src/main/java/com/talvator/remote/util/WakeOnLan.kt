/*
 * Builds a Wake-on-LAN packet from a MAC string and sends it over UDP, returning false instead of
 * throwing when parsing or the broadcast send fails.
 */
package com.talvator.remote.util

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Wake-on-LAN.
 *
 * Sends the standard "magic packet" (6 bytes of 0xFF followed by the target
 * MAC repeated 16 times) over UDP port 9.
 *
 * The packet always goes to [broadcastAddress], by default the limited
 * broadcast (255.255.255.255); when a host is given it is also sent to that address.
 */
object WakeOnLan {

    /** Where the packet is broadcast; a setting that a run may point elsewhere. */
    @Volatile
    var broadcastAddress = "255.255.255.255"

    fun send(macAddress: String, host: String? = null): Boolean = try {
        // Colons and dashes are both accepted, and empty pieces such as those from "AA::BB" are
        // dropped; a non-hex piece throws and the call returns false.
        val macBytes = macAddress.split(':', '-')
            .filter { it.isNotBlank() }
            .map { Integer.parseInt(it, 16).toByte() }
        require(macBytes.size == 6)

        // 6 + 16 * 6 = 102 bytes.
        val packet = ByteArray(6 + 16 * 6)
        for (i in 0 until 6) packet[i] = 0xFF.toByte()
        for (rep in 0 until 16) {
            // Copy number rep starts at byte 6 + rep * 6, so copy 2 starts at byte 18.
            for (i in 0 until 6) packet[6 + rep * 6 + i] = macBytes[i]
        }

        DatagramSocket().use { sock ->
            sock.broadcast = true

            // Limited broadcast
            val broadcast = InetAddress.getByName(broadcastAddress)
            sock.send(DatagramPacket(packet, packet.size, broadcast, 9))

            // Optional extra send to the given host; failures here are ignored
            if (!host.isNullOrBlank()) {
                // This inner catch keeps an unresolvable host from making the call return false
                // after the broadcast was already sent.
                try {
                    val target = InetAddress.getByName(host)
                    sock.send(DatagramPacket(packet, packet.size, target, 9))
                } catch (_: Exception) {}
            }
        }
        // True only means no send threw, not that the device woke.
        true
    } catch (e: Exception) {
        false
    }
}
