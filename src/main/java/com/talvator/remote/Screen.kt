/*
 * The two top-level screens; UiState starts on Devices.
 */
package com.talvator.remote

enum class Screen { Devices, Remote }
