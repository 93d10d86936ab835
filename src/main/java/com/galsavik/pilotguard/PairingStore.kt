/*
 * Keeps pairing state in a private SharedPreferences file named pairing_store. A random
 * installation ID is made once and then reused, while a session is saved together with an
 * is-paired flag. Clearing removes only the session keys, so the installation ID outlives
 * unpairing.
 */
package com.galsavik.pilotguard

import android.content.Context
import java.util.UUID

internal class PairingStore(context: Context) {
    private val prefs = context.getSharedPreferences("pairing_store", Context.MODE_PRIVATE)

    /**
     * A missing or blank stored value is replaced by a new random UUID, which is written back and
     * returned.
     */
    fun installationId(): String {
        val existing = prefs.getString(KEY_INSTALLATION_ID, null)
        if (!existing.isNullOrBlank()) return existing
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALLATION_ID, created).apply()
        return created
    }

    fun readSession(): PairingSession? {
        // A session is returned only when both the flag and the token are present; the two labels
        // may still come back null.
        if (!prefs.getBoolean(KEY_IS_PAIRED, false)) return null
        val token = prefs.getString(KEY_TOKEN, null) ?: return null
        return PairingSession(
            token = token,
            companyLabel = prefs.getString(KEY_COMPANY, null),
            deviceLabel = prefs.getString(KEY_DEVICE, null)
        )
    }

    fun saveSession(session: PairingSession) {
        prefs.edit()
            .putBoolean(KEY_IS_PAIRED, true)
            .putString(KEY_TOKEN, session.token)
            .putString(KEY_COMPANY, session.companyLabel)
            .putString(KEY_DEVICE, session.deviceLabel)
            .apply()
    }

    fun clearSession() {
        prefs.edit()
            .remove(KEY_IS_PAIRED)
            .remove(KEY_TOKEN)
            .remove(KEY_COMPANY)
            .remove(KEY_DEVICE)
            .apply()
    }

    private companion object {
        const val KEY_IS_PAIRED = "is_paired"
        const val KEY_TOKEN = "device_token"
        const val KEY_COMPANY = "company_label"
        const val KEY_DEVICE = "device_label"
        const val KEY_INSTALLATION_ID = "installation_id"
    }
}
