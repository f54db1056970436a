/*
 * Stores a list of marks as a JSON array string; null and empty lists are saved as an empty
 * string, and restoring turns that back into a new empty list rather than null.
 */
package com.bravevel.video.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravevel.video.model.Mark

object ConverterListMark {

    @JvmStatic
    @TypeConverter
    fun restoreListMark(listOfString: String): ArrayList<Mark>? {
        // An empty list is stored as an empty string
        if (listOfString == "") {
            return ArrayList()
        }
        // Any other text must be a JSON array of Mark objects, or Gson throws.
        return Gson().fromJson<ArrayList<Mark>>(
                listOfString,
                object : TypeToken<ArrayList<Mark>?>() {}.type
        )
    }

    @JvmStatic
    @TypeConverter
    fun saveListMark(listOfMark: ArrayList<Mark>?): String {
        if (listOfMark == null || listOfMark.isEmpty()) {
            return ""
        }
        return Gson().toJson(listOfMark)
    }
}
