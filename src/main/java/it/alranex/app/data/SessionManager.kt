package it.alranex.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import java.util.UUID

object SessionManager {

    private val SESSION_TOKEN_KEY = stringPreferencesKey("session_token")

    /**
     * Recupera il token di sessione salvato localmente, oppure ne genera uno nuovo
     * e lo persiste nel DataStore se non esiste ancora. Stabile su piu' avvii.
     */
    suspend fun getOrCreateSessionToken(context: Context): String {
        // Reads one snapshot only; two concurrent first calls can both miss the key and each write
        // a different token, the later write winning.
        val existing = context.dataStore.data.first()[SESSION_TOKEN_KEY]
        if (existing != null) return existing

        // A random UUID makes the token unguessable per install, and it stays until app data is
        // cleared.
        val newToken = UUID.randomUUID().toString()
        context.dataStore.edit { prefs ->
            prefs[SESSION_TOKEN_KEY] = newToken
        }
        return newToken
    }
}
