package it.alranex.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID

object SessionManager {

    private val SESSION_TOKEN_KEY = stringPreferencesKey("session_token")

    /**
     * Recupera il token di sessione salvato localmente, oppure ne genera uno nuovo
     * e lo persiste nel DataStore se non esiste ancora. Stabile su piu' avvii.
     */
    suspend fun getOrCreateSessionToken(context: Context): String {
        // One edit reads and creates: edits run one at a time, so concurrent first calls share a token.
        // A random UUID makes the token unguessable per install, and it stays until app data is
        // cleared.
        val saved = context.dataStore.edit { prefs ->
            if (prefs[SESSION_TOKEN_KEY] == null) prefs[SESSION_TOKEN_KEY] = UUID.randomUUID().toString()
        }
        return saved[SESSION_TOKEN_KEY]!!
    }
}
