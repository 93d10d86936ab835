/*
 * Holds a token plus optional company and device labels as one value.
 */
package com.galsavik.pilotguard

data class PairingSession(
    val token: String,
    val companyLabel: String?,
    val deviceLabel: String?
)
