package com.bravevel.video.database

import androidx.room.TypeConverter
import com.bravevel.video.model.CanvasVideo

/**
 * Stores a CanvasVideo as its ordinal (the third constant as 2) and reads it back by index, so
 * reordering constants remaps saved rows.
 */
object ConverterCanvasVideo {
    @JvmStatic
    @TypeConverter
    fun toCanvasVideo(value: Int) = enumValues<CanvasVideo>()[value]

    @JvmStatic
    @TypeConverter
    fun fromCanvasVideo(value: CanvasVideo) = value.ordinal
}
