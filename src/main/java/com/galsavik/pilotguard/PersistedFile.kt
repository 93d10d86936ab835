/*
 * One file's URI and metadata, optional upload target, and completion flag.
 */
package com.galsavik.pilotguard

data class PersistedFile(
    val uri: String,
    val name: String,
    val mime: String,
    val size: Long,
    val uploadUrl: String?,
    val uploadJobId: String?,
    val done: Boolean
)
