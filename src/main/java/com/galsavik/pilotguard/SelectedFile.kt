/*
 * A chosen URI with display name, MIME type and optional size.
 */
package com.galsavik.pilotguard

import android.net.Uri

data class SelectedFile(
    val uri: Uri,
    val name: String,
    val mimeType: String,
    val sizeBytes: Long?
)
