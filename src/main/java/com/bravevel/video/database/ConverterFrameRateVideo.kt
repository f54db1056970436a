package com.bravevel.video.database

import androidx.room.TypeConverter
import com.bravevel.video.model.FrameRateVideo

/**
 * Stores a FrameRateVideo as its ordinal and reads it back by index; inserting or reordering
 * constants changes what saved rows mean.
 */
object ConverterFrameRateVideo {
    @JvmStatic
    @TypeConverter
    fun toFrameRateVideo(value: Int) = enumValues<FrameRateVideo>()[value]

    @JvmStatic
    @TypeConverter
    fun fromFrameRateVideo(value: FrameRateVideo) = value.ordinal
}
