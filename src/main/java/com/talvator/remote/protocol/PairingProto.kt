/*
 * Builds the byte payloads of a pairing exchange. Each public method starts a fresh outer message
 * holding the protocol version and status, nests one payload under its own field number (10, 20,
 * 30 or 40) and serializes it. No state is shared, so the methods can be called in any order and
 * any number of times.
 */
package com.talvator.remote.protocol

object PairingProto {
    private const val SERVICE_NAME = "atvremote"
    private const val PROTOCOL_VERSION = 2
    private const val STATUS_OK = 200
    private const val ENCODING_HEXADECIMAL = 3
    private const val SYMBOL_LENGTH = 6
    private const val ROLE_INPUT = 1

    /**
     * Every payload begins with the bytes 08 02 10 C8 01, because 200 is above 127 and takes two
     * varint bytes.
     */
    private fun outer(): ProtoWriter =
        ProtoWriter.create()
            .int(1, PROTOCOL_VERSION)
            .int(2, STATUS_OK)

    private fun encoding(): ProtoWriter =
        ProtoWriter.create()
            .int(1, ENCODING_HEXADECIMAL)
            .int(2, SYMBOL_LENGTH)

    fun request(clientName: String): ByteArray =
        outer()
            .message(
                10,
                ProtoWriter.create()
                    .string(1, SERVICE_NAME)
                    .string(2, clientName),
            )
            .toByteArray()

    fun options(): ByteArray =
        outer()
            .message(
                20,
                ProtoWriter.create()
                    .message(1, encoding())
                    .int(3, ROLE_INPUT),
            )
            .toByteArray()

    /**
     * This has the same body as options, except that the role goes in field 2 rather than field 3.
     */
    fun configuration(): ByteArray =
        outer()
            .message(
                30,
                ProtoWriter.create()
                    .message(1, encoding())
                    .int(2, ROLE_INPUT),
            )
            .toByteArray()

    fun secret(secret: ByteArray): ByteArray =
        outer()
            .message(40, ProtoWriter.create().bytes(1, secret))
            .toByteArray()
}
