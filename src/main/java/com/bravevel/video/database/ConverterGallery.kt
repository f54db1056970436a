package com.bravevel.video.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravevel.video.model.Gallery

/**
 * Converts a project's gallery items to a JSON string column with Gson and back; a null or empty
 * list is stored as an empty string.
 */
object ConverterGallery {

    /**
     * Saving accepts any List, but restoring always builds an ArrayList, and an empty string comes
     * back from Gson as null.
     */
    @JvmStatic
    @TypeConverter
    fun restoreListGallery(listOfString: String): ArrayList<Gallery>? =
            Gson().fromJson<ArrayList<Gallery>>(
                    listOfString,
                    object : TypeToken<ArrayList<Gallery>?>() {}.type
            )

    @JvmStatic
    @TypeConverter
    fun saveListGallery(listOfGallery: List<Gallery>?): String {
        if (listOfGallery == null || listOfGallery.isEmpty()) {
            return ""
        }
        return Gson().toJson(listOfGallery)
    }
}
