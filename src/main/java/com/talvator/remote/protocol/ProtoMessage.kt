/*
 * Decodes protobuf wire-format bytes into a read-only map from each field number to every value
 * seen for it, in arrival order, and answers typed lookups from that map. parse walks the buffer
 * once and uses readVarint for tags, varint values and lengths. It throws IllegalArgumentException
 * on truncated or malformed input. Nested messages stay as raw bytes until message() parses them.
 */
package com.talvator.remote.protocol

class ProtoMessage private constructor(
    private val fields: Map<Int, List<ProtoValue>>,
) {
    fun has(field: Int): Boolean = fields.containsKey(field)

    /**
     * Only the last occurrence of a field is read, so a repeated field yields its final value. If
     * that occurrence is length-delimited, longValue is null, and so is the result.
     */
    fun long(field: Int): Long? = fields[field]?.lastOrNull()?.longValue

    /**
     * Only the low 32 bits are kept, so a varint above Int.MAX_VALUE comes back negative.
     */
    fun int(field: Int): Int? = long(field)?.toInt()

    fun bool(field: Int): Boolean? = long(field)?.let { it != 0L }

    fun bytes(field: Int): ByteArray? = fields[field]?.lastOrNull()?.rawValue

    fun string(field: Int): String? = bytes(field)?.let { String(it, Charsets.UTF_8) }

    /**
     * The nested bytes are parsed again on every call, and the call throws if they are malformed.
     */
    fun message(field: Int): ProtoMessage? = bytes(field)?.let { parse(it) }

    companion object {
        fun parse(data: ByteArray): ProtoMessage {
            val fields = linkedMapOf<Int, MutableList<ProtoValue>>()
            var position = 0

            while (position < data.size) {
                val (tag, afterTag) = readVarint(data, position)
                position = afterTag
                // For example, tag 0x52 (82) splits into field 10 and wire type 2.
                val fieldNumber = tag.toInt() ushr 3
                val wireType = tag.toInt() and 0x07
                require(fieldNumber > 0) { "Campo protobuf inválido" }

                when (wireType) {
                    ProtoWriter.WIRE_VARINT -> {
                        val (value, next) = readVarint(data, position)
                        position = next
                        fields.getOrPut(fieldNumber) { mutableListOf() }
                            .add(ProtoValue(wireType, longValue = value))
                    }
                    // Fixed-width fields are skipped, not stored
                    ProtoWriter.WIRE_FIXED64 -> {
                        // Skipped fields leave no entry in the map, so has() reports false for
                        // them.
                        require(position + 8 <= data.size) { "Protobuf truncado" }
                        position += 8
                    }
                    ProtoWriter.WIRE_LENGTH_DELIMITED -> {
                        val (lengthValue, next) = readVarint(data, position)
                        position = next
                        val length = lengthValue.toInt()
                        // This check rejects a length that is negative after the Int conversion,
                        // and a length that runs past the end of the buffer.
                        require(length >= 0 && position + length <= data.size) { "Protobuf truncado" }
                        val value = data.copyOfRange(position, position + length)
                        position += length
                        fields.getOrPut(fieldNumber) { mutableListOf() }
                            .add(ProtoValue(wireType, rawValue = value))
                    }
                    ProtoWriter.WIRE_FIXED32 -> {
                        require(position + 4 <= data.size) { "Protobuf truncado" }
                        position += 4
                    }
                    else -> throw IllegalArgumentException("Tipo de campo protobuf no soportado")
                }
            }

            return ProtoMessage(fields)
        }

        // Returns the decoded value and the position right after it
        private fun readVarint(data: ByteArray, start: Int): Pair<Long, Int> {
            var result = 0L
            var shift = 0
            var position = start

            // At most ten bytes are read, at shifts 0 to 63. If the tenth byte still has its high
            // bit set, the loop ends and the call throws.
            while (shift < 64) {
                require(position < data.size) { "Varint truncado" }
                val byte = data[position].toInt() and 0xFF
                position++
                result = result or ((byte and 0x7F).toLong() shl shift)
                if (byte and 0x80 == 0) return result to position
                shift += 7
            }

            throw IllegalArgumentException("Varint demasiado largo")
        }
    }
}
