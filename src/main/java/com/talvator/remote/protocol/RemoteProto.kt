/*
 * Builds the byte payloads that a remote session sends. Each method nests one ProtoWriter message
 * under its own field of the remote message and serializes it; no state is shared.
 */
package com.talvator.remote.protocol

import android.os.Build

object RemoteProto {
    private const val DIRECTION_SHORT = 3
    private const val APP_PACKAGE = "com.talvator.remote"
    private const val APP_VERSION = "1.0"

    private fun remote(field: Int, body: ProtoWriter): ByteArray =
        ProtoWriter.create().message(field, body).toByteArray()

    /** Direction 1 presses, 2 releases and 3, the default, is a short press. */
    fun key(keyCode: Int, direction: Int = DIRECTION_SHORT): ByteArray =
        remote(10, ProtoWriter.create().int(1, keyCode).int(2, direction))

    fun appLink(link: String): ByteArray = remote(90, ProtoWriter.create().string(1, link))

    /** Replaces the focused field's text, with the cursor at its last character. */
    fun text(text: String, ime: Int, field: Int): ByteArray {
        val cursor = text.length - 1
        val edit =
            ProtoWriter.create()
                .int(1, 1)
                .message(2, ProtoWriter.create().int(1, cursor).int(2, cursor).string(3, text))
        return remote(21, ProtoWriter.create().int(1, ime).int(2, field).message(3, edit))
    }

    /** Answers the TV's configuration with the agreed features and this phone's identity. */
    fun configure(features: Int): ByteArray =
        remote(
            1,
            ProtoWriter.create()
                .int(1, features)
                .message(
                    2,
                    ProtoWriter.create()
                        .string(1, Build.MODEL)
                        .string(2, Build.MANUFACTURER)
                        .int(3, 1)
                        .string(4, "1")
                        .string(5, APP_PACKAGE)
                        .string(6, APP_VERSION),
                ),
        )

    fun setActive(features: Int): ByteArray = remote(2, ProtoWriter.create().int(1, features))

    fun pingResponse(value: Int): ByteArray = remote(9, ProtoWriter.create().int(1, value))

    fun voiceBegin(id: Int): ByteArray = remote(30, ProtoWriter.create().int(1, id))

    fun voicePayload(id: Int, bytes: ByteArray): ByteArray =
        remote(31, ProtoWriter.create().int(1, id).bytes(2, bytes))

    fun voiceEnd(id: Int): ByteArray = remote(32, ProtoWriter.create().int(1, id))
}
