/*
 * Bundles a pairing code with installation, app and device identifying details.
 */
package com.galsavik.pilotguard

internal data class PairingRequest(
    val pairingCode: String,
    val installationId: String,
    val appVersion: String,
    val deviceModel: String,
    val manufacturer: String,
    val deviceLabel: String
)
