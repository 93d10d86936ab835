/*
 * Pairing screen state; unlike PairResult, its success case carries no session, only that pairing
 * finished.
 */
package com.galsavik.pilotguard

internal sealed interface PairUiState {
    data object Idle : PairUiState
    data object Loading : PairUiState
    data class Error(val message: String) : PairUiState
    data object Success : PairUiState
}
