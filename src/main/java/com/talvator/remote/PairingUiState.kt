/*
 * Pairing progress for one host; new instances start at Connecting with no error.
 */
package com.talvator.remote

data class PairingUiState(
    val host: String,
    val deviceName: String?,
    val stage: PairingStage = PairingStage.Connecting,
    val error: String? = null,
)
