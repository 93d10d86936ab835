package com.galsavik.pilotguard

/**
 * What Drive's status query says of a stored resumable session.
 */
internal sealed interface SessionStatus {
    /** Drive holds the whole file; its id, when Drive sent one. */
    data class Complete(val driveFileId: String?) : SessionStatus

    /** Drive holds the bytes before [offset]; the upload goes on from there. */
    data class Incomplete(val offset: Long) : SessionStatus

    /** The session is gone; a new one must be created. */
    data object Dead : SessionStatus
}
