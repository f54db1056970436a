/*
 * Wraps one private preferences file. put picks the typed setter from the value's runtime type and
 * writes asynchronously with apply, and get reads the raw stored object back and casts it to the
 * asked class.
 */
package com.bravevel.video.utils

import android.content.Context
import com.bravevel.video.BravevelApplication

/**
 * The app's key-value store, kept in the Constant.SHARE_PREF_NAME preferences file.
 */
class SharePreferenceUtils {
    private val preferences = BravevelApplication.getInstances()
        .getSharedPreferences(Constant.SHARE_PREF_NAME, Context.MODE_PRIVATE)

    /**
     * The stored value, or null when there is none.
     */
    fun <T> get(key: String, clazz: Class<T>): T? = clazz.cast(preferences.all[key])

    /**
     * Null removes the key, and a value of any type not listed is stored as its toString, so it
     * comes back as a String.
     */
    fun put(key: String, value: Any?) {
        val editor = preferences.edit()
        when (value) {
            null -> editor.remove(key)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun getString(key: String): String? = preferences.getString(key, null)

    fun clear() = preferences.edit().clear().apply()

    companion object {
        // Each call makes a new wrapper, but all of them open the same preferences file.
        fun getInstanse() = SharePreferenceUtils()
    }
}
