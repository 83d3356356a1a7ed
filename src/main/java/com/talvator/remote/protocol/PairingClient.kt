/*
 * Runs the pairing exchange with a TV on port 6467: request, options and configuration, each
 * answered by the TV, then the secret made from the code that the TV shows. The connection is
 * closed however the exchange ends; every failure is an IOException saying what failed.
 */
package com.talvator.remote.protocol

import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PairingClient(
    private val host: String,
    private val clientName: String,
    private val certificates: ClientCertificateManager,
) {
    /** deviceName is the TV's name, blank when it sent none. */
    data class Result(val deviceName: String)

    /** code is called once the TV shows its code, and returns what the user typed. */
    suspend fun pair(code: suspend () -> String): Result = withContext(Dispatchers.IO) {
        val connection = TvRemoteConnection(host, PAIRING_PORT, certificates.socketFactory())
        try {
            try {
                connection.connect()
            } catch (e: Exception) {
                throw IOException("No se pudo conectar con el televisor para emparejar: ${e.message}", e)
            }
            val deviceName = exchange(connection, PairingProto.request(clientName), 11).string(1).orEmpty()
            exchange(connection, PairingProto.options(), 20)
            exchange(connection, PairingProto.configuration(), 31)
            val secret = secret(certificates.certificate, connection.serverCertificate, code())
            exchange(connection, PairingProto.secret(secret), 41)
            Result(deviceName)
        } finally {
            connection.close()
        }
    }

    /** Sends one payload and returns the answer's field, which must come with status 200. */
    private fun exchange(connection: TvRemoteConnection, payload: ByteArray, field: Int): ProtoMessage {
        val raw = try {
            connection.send(payload)
            connection.receive()
        } catch (e: IOException) {
            throw IOException("Error de comunicación con el televisor: ${e.message}", e)
        } ?: throw IOException("El televisor cerró la conexión")
        val answer = ProtoMessage.parse(raw)
        val status = answer.int(2)
        if (status != STATUS_OK) throw IOException("El televisor rechazó el emparejamiento (estado $status)")
        return answer.message(field) ?: throw IOException("Respuesta inesperada del televisor")
    }

    /**
     * SHA-256 over both public keys and the last two bytes of the code; the code's first byte must
     * repeat the hash's first byte, else the code is wrong.
     */
    private fun secret(client: X509Certificate, server: X509Certificate, code: String): ByteArray {
        val codeBytes = code.chunked(2).map { it.toInt(16).toByte() }
        val digest = MessageDigest.getInstance("SHA-256")
        for (certificate in listOf(client, server)) {
            val key = certificate.publicKey as RSAPublicKey
            digest.update(key.modulus.unsignedBytes())
            digest.update(key.publicExponent.unsignedBytes())
        }
        digest.update(codeBytes.drop(1).toByteArray())
        val hash = digest.digest()
        if (hash[0] != codeBytes[0]) throw IOException("Código incorrecto")
        return hash
    }

    private fun BigInteger.unsignedBytes(): ByteArray = toByteArray().dropWhile { it == 0.toByte() }.toByteArray()

    private companion object {
        const val PAIRING_PORT = 6467
        const val STATUS_OK = 200
    }
}
