/*
 * Keeps paired lamps and a theme flag in one preferences store, each lamp as a JSON string under a
 * "lamp-" key holding its name, address and sealed token. The lamps flow rebuilds the sorted list
 * on every store change, while save, token and forget each touch one entry chosen by the lamp id.
 */
package org.valnobex.controller.storage

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject
import org.valnobex.controller.model.KnownLamp

/**
 * The delegate hands every KnownLamps the same "lamps" store.
 */
internal val Context.devicePreferences by preferencesDataStore(name = "lamps")

/**
 * Known paired lamps plus their saved tokens, kept in the "lamps" preferences store.
 * Tokens are sealed by PairingKeys before they are written.
 */
class KnownLamps(context: Context) {
    private val data = context.devicePreferences
    private val keys = PairingKeys()
    private val lightThemeKey = booleanPreferencesKey("lightTheme")
    private val lampPrefix = "lamp-"

    val lamps: Flow<List<KnownLamp>> = data.data.map { prefs ->
        prefs.asMap().mapNotNull { (key, value) ->
            if (!key.name.startsWith(lampPrefix) || value !is String) return@mapNotNull null
            // A malformed entry, or one missing name or address, is dropped instead of failing the
            // whole list.
            runCatching {
                val stored = JSONObject(value)
                KnownLamp(
                    id = key.name.removePrefix(lampPrefix),
                    name = stored.getString("name"),
                    address = stored.getString("address"),
                )
            }.getOrNull()
        }.sortedBy { it.name }
    }

    // False when the flag was never set.
    val lightTheme: Flow<Boolean> = data.data.map { it[lightThemeKey] ?: false }

    suspend fun save(lamp: KnownLamp, token: String) {
        val encoded = JSONObject()
            .put("name", lamp.name)
            .put("address", lamp.address)
            .put("token", keys.seal(token, lamp.id))
            .toString()
        // Overwrites any earlier entry for this id, so pairing again replaces the token.
        data.edit { it[stringPreferencesKey(lampPrefix + lamp.id)] = encoded }
    }

    suspend fun token(lamp: KnownLamp): String? {
        // Reads one snapshot instead of observing.
        val encoded = data.data.first()[stringPreferencesKey(lampPrefix + lamp.id)] ?: return null
        // Missing token or a failed unseal also yields null, the same as an unknown lamp.
        return runCatching {
            val token = JSONObject(encoded).getString("token")
            keys.unseal(token, lamp.id)
        }.getOrNull()
    }

    suspend fun forget(lamp: KnownLamp) {
        // Removing an absent key leaves the store unchanged.
        data.edit { it.remove(stringPreferencesKey(lampPrefix + lamp.id)) }
    }

    suspend fun setLightTheme(light: Boolean) {
        data.edit { it[lightThemeKey] = light }
    }
}
