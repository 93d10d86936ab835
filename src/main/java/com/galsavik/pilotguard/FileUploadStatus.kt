/*
 * Upload state for one file. By default progress is 0 and result is null.
 */
package com.galsavik.pilotguard

data class FileUploadStatus(
    val name: String,
    val progress: Int = 0,
    val isFinalizing: Boolean = false,
    val result: UploadResult? = null,
)
