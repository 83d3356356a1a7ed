/*
 * Checks the protobuf layer that pairing and the session build on, in both directions.
 * ProtoMessage.parse must reject each truncated or malformed input with an
 * IllegalArgumentException carrying one exact message. Each RemoteProto builder's output is parsed
 * back, the nested message under the expected outer field is taken out, and its field values are
 * compared with what was passed in.
 */
package com.talvator.remote

import android.os.Build
import com.talvator.remote.protocol.ProtoMessage
import com.talvator.remote.protocol.RemoteProto
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wire rules that pairing and the session rest on. */
@RunWith(RobolectricTestRunner::class)
class ProtoTest {
    @Test
    fun malformedInputIsRejected() {
        // The messages are compared verbatim, so changing the parser's wording breaks this test.
        mapOf(
            byteArrayOf(0x08) to "Varint truncado",
            byteArrayOf(0x0A, 0x05, 0x01) to "Protobuf truncado",
            byteArrayOf(0x09, 1, 2, 3) to "Protobuf truncado",
            byteArrayOf(0x0D, 1) to "Protobuf truncado",
            byteArrayOf(0x0B) to "Tipo de campo protobuf no soportado",
            byteArrayOf(0x00, 0x01) to "Campo protobuf inválido",
            ByteArray(10) { 0x80.toByte() } to "Varint demasiado largo",
        ).forEach { (input, message) ->
            val error = assertThrows(IllegalArgumentException::class.java) { ProtoMessage.parse(input) }
            // The inputs cover a truncated varint, length-delimited and fixed-width fields that
            // run past the end, an unsupported field type, an invalid field, and a varint that
            // never ends within the allowed length.
            assertEquals(message, error.message)
        }
    }

    @Test
    fun remoteFramesReadBack() {
        // The !! fails the test if the outer frame has no message at that field.
        fun frame(bytes: ByteArray, field: Int) = ProtoMessage.parse(bytes).message(field)!!

        // key(19) without a direction reads back 3 in field 2; key(23, 2) keeps the 2 it was
        // given.
        assertEquals(listOf(19, 3), frame(RemoteProto.key(19), 10).let { listOf(it.int(1), it.int(2)) })
        assertEquals(listOf(23, 2), frame(RemoteProto.key(23, 2), 10).let { listOf(it.int(1), it.int(2)) })
        assertEquals("https://www.youtube.com", frame(RemoteProto.appLink("https://www.youtube.com"), 90).string(1))

        val text = frame(RemoteProto.text("hola", 7, 3), 21)
        // The text frame carries 7 and 3 in fields 1 and 2; its nested field 3 holds 1 and, one
        // level down, an edit with 3, 3 and the text itself.
        assertEquals(listOf(7, 3, 1), listOf(text.int(1), text.int(2), text.message(3)!!.int(1)))
        val edit = text.message(3)!!.message(2)!!
        assertEquals(listOf(3, 3), listOf(edit.int(1), edit.int(2)))
        assertEquals("hola", edit.string(3))

        val configure = frame(RemoteProto.configure(0x26F), 1)
        assertEquals(0x26F, configure.int(1))
        val phone = configure.message(2)!!
        // The phone description is filled from Build.MODEL and Build.MANUFACTURER together with
        // the fixed strings "1" and "com.talvator.remote".
        assertEquals(listOf(Build.MODEL, Build.MANUFACTURER, "1", "com.talvator.remote"), listOf(phone.string(1), phone.string(2), phone.string(4), phone.string(5)))
        assertEquals(1, phone.int(3))

        assertEquals(0x26F, frame(RemoteProto.setActive(0x26F), 2).int(1))
        assertEquals(41, frame(RemoteProto.pingResponse(41), 9).int(1))
        assertEquals(5, frame(RemoteProto.voiceBegin(5), 30).int(1))
        val payload = frame(RemoteProto.voicePayload(5, byteArrayOf(1, 2, 3)), 31)
        assertEquals(5, payload.int(1))
        // The voice payload's bytes read back unchanged.
        assertArrayEquals(byteArrayOf(1, 2, 3), payload.bytes(2))
        assertEquals(5, frame(RemoteProto.voiceEnd(5), 32).int(1))
    }
}
