/*
 * Converts a project's list of audio tracks to a JSON string column with Gson and back; a null
 * list and an empty list are both stored as an empty string.
 */
package com.bravevel.video.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravevel.video.model.Audio

object ConverterAudios {

    /**
     * Gson yields null for empty input, so a list saved empty reads back as null, not as an empty
     * list.
     */
    @JvmStatic
    @TypeConverter
    fun restoreListAudio(listOfString: String): ArrayList<Audio>? =
            Gson().fromJson<ArrayList<Audio>>(
                    listOfString,
                    object : TypeToken<ArrayList<Audio>?>() {}.type
            )

    @JvmStatic
    @TypeConverter
    fun saveListAudio(listOfAudio: ArrayList<Audio>?): String {
        if (listOfAudio == null || listOfAudio.isEmpty()) {
            return ""
        }
        return Gson().toJson(listOfAudio)
    }
}
