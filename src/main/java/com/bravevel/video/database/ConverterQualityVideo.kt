package com.bravevel.video.database

import androidx.room.TypeConverter
import com.bravevel.video.model.QualityVideo

/**
 * Stores a QualityVideo as its ordinal and reads it back by index; a stored number past the last
 * constant throws on read.
 */
object ConverterQualityVideo {
    @JvmStatic
    @TypeConverter
    fun toQualityVideo(value: Int) = enumValues<QualityVideo>()[value]

    @JvmStatic
    @TypeConverter
    fun fromQualityVideo(value: QualityVideo) = value.ordinal
}
