/*
 * The steps a pairing attempt can be in, including an Error stage.
 */
package com.talvator.remote

enum class PairingStage { Connecting, WaitingForCode, Completing, Error }
