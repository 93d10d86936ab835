package com.galsavik.pilotguard

/** Terminal outcome of a chunked upload. */
internal sealed interface ChunkedUploadResult {
    /**
     * driveFileId is nullable, so success does not promise an id.
     */
    data class Success(val driveFileId: String?) : ChunkedUploadResult

    /**
     * Carries no body, unlike DriveFull and Failure.
     */
    data object SessionDead : ChunkedUploadResult

    /** Drive storage is full. */
    data class DriveFull(val rawBody: String?) : ChunkedUploadResult

    /**
     * httpStatus and rawBody default to null when not supplied.
     */
    data class Failure(
        val message: String,
        val httpStatus: Int? = null,
        val rawBody: String? = null,
    ) : ChunkedUploadResult
}
