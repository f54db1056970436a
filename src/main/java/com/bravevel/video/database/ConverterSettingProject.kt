package com.bravevel.video.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravevel.video.model.SettingProject

/**
 * Saves a project's whole SettingProject as one JSON object string with Gson and parses it back; a
 * null setting is saved as an empty string.
 */
object ConverterSettingProject {

    @JvmStatic
    @TypeConverter
    fun restoreSettingProject(value: String): SettingProject =
            Gson().fromJson<SettingProject>(
                    value,
                    object : TypeToken<SettingProject?>() {}.type
            )

    /**
     * Gson leaves fields that are null out of the JSON by default.
     */
    @JvmStatic
    @TypeConverter
    fun saveSettingProject(settingProject: SettingProject?): String {
        if (settingProject == null) {
            return ""
        }
        return Gson().toJson(settingProject)
    }
}
