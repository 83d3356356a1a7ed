/*
 * Opens a TCP connection, wraps it in a client-mode TLS socket from the supplied factory, and
 * keeps the server's certificate. It then exchanges frames, each a varint byte length followed by
 * the payload. connect must succeed before send or receive; otherwise they throw IOException.
 * close drops the streams, so later calls fail the same way.
 */
package com.talvator.remote.protocol

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.X509Certificate

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class TvRemoteConnection(
    private val host: String,
    private val port: Int,
    private val socketFactory: SSLSocketFactory,
) {
    private var socket: SSLSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    /**
     * Assigned only after a successful handshake, so reading it before connect throws
     * UninitializedPropertyAccessException.
     */
    lateinit var serverCertificate: X509Certificate
        private set

    @Throws(IOException::class)
    fun connect(timeoutMs: Int = 6000) {
        var rawSocket: Socket? = null
        var sslSocket: SSLSocket? = null

        try {
            rawSocket = Socket().apply {
                tcpNoDelay = true
                keepAlive = true
                connect(InetSocketAddress(host, this@TvRemoteConnection.port), timeoutMs)
            }

            // The final true makes closing the TLS socket also close rawSocket.
            sslSocket = socketFactory.createSocket(rawSocket, host, port, true) as SSLSocket
            sslSocket.apply {
                useClientMode = true
                // The handshake gets the same timeout as the TCP connect, so a TV that never
                // answers cannot hang it.
                soTimeout = timeoutMs
                startHandshake()
                // A value of 0 disables the read timeout, so receive blocks until a frame arrives
                // or the socket closes.
                soTimeout = 0
            }

            socket = sslSocket
            input = sslSocket.inputStream
            output = sslSocket.outputStream
            serverCertificate = sslSocket.session.peerCertificates.first() as X509Certificate
        } catch (e: Exception) {
            // On any failure, both sockets are closed and the original exception is rethrown,
            // leaving the fields unset.
            try { sslSocket?.close() } catch (_: Exception) {}
            try { rawSocket?.close() } catch (_: Exception) {}
            throw e
        }
    }

    @Throws(IOException::class)
    fun send(data: ByteArray) {
        val out = output ?: throw IOException("Sin conexión")
        // Holding the lock keeps one frame's length prefix and payload together when several
        // threads send at once.
        synchronized(this) {
            writeVarint(out, data.size)
            out.write(data)
            out.flush()
        }
    }

    @Throws(IOException::class)
    fun receive(): ByteArray? {
        val inp = input ?: throw IOException("Sin conexión")
        val size = try {
            readVarint(inp)
        } catch (_: EOFException) {
            return null
        }

        // Empty frames and frames over 4 MiB are rejected before any buffer is allocated.
        if (size <= 0 || size > MAX_MESSAGE_SIZE) {
            throw IOException("Mensaje de tamaño inválido: $size")
        }

        val buf = ByteArray(size)
        var offset = 0
        // read may return fewer bytes than requested, so the loop repeats until the whole frame is
        // filled.
        while (offset < size) {
            val read = inp.read(buf, offset, size - offset)
            if (read < 0) throw EOFException("Conexión cerrada")
            offset += read
        }
        return buf
    }

    fun close() {
        // The fields are cleared before the socket is closed, so a concurrent send or receive sees
        // no connection.
        val s = socket
        socket = null
        input = null
        output = null
        try { s?.close() } catch (_: IOException) {}
    }

    @Throws(IOException::class)
    private fun readVarint(stream: InputStream): Int {
        var result = 0
        var shift = 0
        while (true) {
            val b = stream.read()
            if (b < 0) throw EOFException()
            // For example, bytes 0xAC then 0x02 give 0x2C, then 0x2C or (2 shl 7), which is 300.
            result = result or ((b and 0x7F) shl shift)
            if ((b and 0x80) == 0) break
            shift += 7
            // At most five bytes are read, because shift runs 0, 7, 14, 21 and 28.
            if (shift > 28) throw IOException("Varint inválido")
        }
        return result
    }

    @Throws(IOException::class)
    private fun writeVarint(stream: OutputStream, value: Int) {
        var v = value
        // For example, 300 is written as 0xAC (low seven bits plus the continuation bit), then
        // 0x02.
        while (v and 0x7F.inv() != 0) {
            stream.write((v and 0x7F) or 0x80)
            v = v ushr 7
        }
        stream.write(v)
    }

    private companion object {
        const val MAX_MESSAGE_SIZE = 4 * 1024 * 1024
    }
}
