package com.bravevel.video.database

import androidx.room.TypeConverter
import com.bravevel.video.model.CanvasVideo

/**
 * Stored by ordinal, so reordering CanvasVideo constants changes what saved rows mean.
 */
object ConverterCanvasVideo {
    @TypeConverter
    fun toCanvasVideo(value: Int) = enumValues<CanvasVideo>()[value]

    @TypeConverter
    fun fromCanvasVideo(value: CanvasVideo) = value.ordinal
}
