package com.bravevel.video.database

import androidx.room.TypeConverter
import com.bravevel.video.model.OutputVideo

/**
 * Stores an OutputVideo as its ordinal and reads it back by index, so reordering constants changes
 * what saved rows mean.
 */
object ConverterOutputVideo {
    @JvmStatic
    @TypeConverter
    fun toOutputVideo(value: Int) = enumValues<OutputVideo>()[value]

    @JvmStatic
    @TypeConverter
    fun fromOutputVideo(value: OutputVideo) = value.ordinal
}
