/*
 * Holds one decoded field: either a varint in longValue or length-delimited bytes in rawValue.
 */
package com.talvator.remote.protocol

data class ProtoValue(
    val wireType: Int,
    val longValue: Long? = null,
    val rawValue: ByteArray? = null,
)
