/*
 * Serializes protobuf wire format by appending tags and values to one in-memory stream. Fields
 * appear in the output in exactly the order the chained calls write them. message() copies the
 * nested writer's bytes at that moment, so later writes to that writer are not included.
 */
package com.talvator.remote.protocol

import java.io.ByteArrayOutputStream

class ProtoWriter {
    private val out = ByteArrayOutputStream()

    fun int(field: Int, value: Int): ProtoWriter {
        tag(field, WIRE_VARINT)
        varint(value.toLong())
        return this
    }

    fun bool(field: Int, value: Boolean): ProtoWriter {
        tag(field, WIRE_VARINT)
        varint(if (value) 1L else 0L)
        return this
    }

    fun string(field: Int, value: String): ProtoWriter = bytes(field, value.toByteArray(Charsets.UTF_8))

    fun bytes(field: Int, value: ByteArray): ProtoWriter {
        tag(field, WIRE_LENGTH_DELIMITED)
        varint(value.size.toLong())
        out.write(value)
        return this
    }

    fun message(field: Int, value: ProtoWriter): ProtoWriter = bytes(field, value.toByteArray())

    fun toByteArray(): ByteArray = out.toByteArray()

    private fun tag(field: Int, wireType: Int) {
        // For example, field 10 with wire type 2 gives (10 shl 3) or 2 = 82, which is written as
        // the single byte 0x52.
        varint(((field shl 3) or wireType).toLong())
    }

    // Base-128 encoding, lowest 7-bit group first
    private fun varint(value: Long) {
        var remaining = value
        // For 300 this writes 0xAC and then 0x02. A negative value, shifted with ushr, always
        // takes ten bytes.
        while (remaining and 0x7FL.inv() != 0L) {
            out.write(((remaining and 0x7FL) or 0x80L).toInt())
            remaining = remaining ushr 7
        }
        out.write(remaining.toInt())
    }

    companion object {
        const val WIRE_VARINT = 0
        const val WIRE_FIXED64 = 1
        const val WIRE_LENGTH_DELIMITED = 2
        const val WIRE_FIXED32 = 5

        fun create(): ProtoWriter = ProtoWriter()
    }
}
