/*
 * Bundles a shift id, pilot name and free-text notes as one immutable value.
 */
package com.galsavik.pilotguard

data class UploadMetadata(
    val shiftId: String,
    val pilotName: String,
    val notes: String
)
