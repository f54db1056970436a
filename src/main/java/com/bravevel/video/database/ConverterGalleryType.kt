package com.bravevel.video.database

import androidx.room.TypeConverter
import com.bravevel.video.model.GalleryType

/**
 * Stores a GalleryType as its ordinal and reads it back by index, so an out-of-range stored number
 * throws on read.
 */
object ConverterGalleryType {
    @JvmStatic
    @TypeConverter
    fun toGalleryType(value: Int) = enumValues<GalleryType>()[value]

    @JvmStatic
    @TypeConverter
    fun fromGalleryType(value: GalleryType) = value.ordinal
}
