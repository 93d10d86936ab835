/*
 * Shows Loading, runs onPair with the trimmed code and label, then stores whichever state onPair
 * returns.
 */
package com.galsavik.pilotguard

import androidx.compose.runtime.MutableState

internal suspend fun submitPairing(
    onPair: suspend (String, String) -> PairUiState,
    pairState: MutableState<PairUiState>,
    pairingCode: MutableState<String>,
    deviceLabel: MutableState<String>,
) {
    pairState.value = PairUiState.Loading
    // Surrounding whitespace is removed from both inputs first.
    val result = onPair(pairingCode.value.trim(), deviceLabel.value.trim())
    pairState.value = result
}
