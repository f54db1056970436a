package com.bravevel.video.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * The key is never generated, so every Mark left at default id shares key 0.
 */
@Entity(tableName = "Mark")
data class Mark(
    @ColumnInfo(name = "startMark")
    var startMark : Int = 0,
    @ColumnInfo(name = "endMark")
    var endMark : Int=0,
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "id")
    var id: Long=0,
    ) : Serializable{
}
