/*
 * Outcome of a pairing attempt: either the established PairingSession or an error message.
 */
package com.galsavik.pilotguard

internal sealed interface PairResult {
    data class Success(val session: PairingSession) : PairResult
    data class Error(val message: String) : PairResult
}
