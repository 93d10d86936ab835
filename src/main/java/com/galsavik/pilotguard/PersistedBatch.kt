/*
 * Describes a stored batch: shift, pilot, notes, device label and its files.
 */
package com.galsavik.pilotguard

data class PersistedBatch(
    val shiftId: String,
    val pilotName: String,
    val notes: String,
    val deviceLabel: String,
    val files: List<PersistedFile>
)
