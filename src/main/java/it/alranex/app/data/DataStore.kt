package it.alranex.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// One instance per process, as DataStore requires.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")
