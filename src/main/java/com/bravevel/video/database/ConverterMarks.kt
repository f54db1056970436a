package com.bravevel.video.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores a list of integers as a JSON array string such as "[1,5,9]", writing an empty string for
 * a null or empty list.
 */
object ConverterMarks {

    /**
     * Unlike ConverterListMark, empty input is passed to Gson and gives null.
     */
    @JvmStatic
    @TypeConverter
    fun restoreListMark(listOfString: String): ArrayList<Int>? =
            Gson().fromJson<ArrayList<Int>>(
                    listOfString,
                    object : TypeToken<ArrayList<Int>?>() {}.type
            )

    @JvmStatic
    @TypeConverter
    fun saveListMark(listOfMark: ArrayList<Int>?): String {
        if (listOfMark == null || listOfMark.isEmpty()) {
            return ""
        }
        return Gson().toJson(listOfMark)
    }
}
