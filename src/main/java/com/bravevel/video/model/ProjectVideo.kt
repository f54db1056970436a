/*
 * Room entity for a saved video project, holding its galleries, audio, marks and render settings,
 * plus a generated key and creation time.
 */
package com.bravevel.video.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.File
import java.io.Serializable
import java.util.ArrayList

@Entity(tableName = "ProjectVideo")
data class ProjectVideo(
    var galleries: ArrayList<Gallery> = arrayListOf(),
    var volumes: Int? = 0,
    @ColumnInfo(name = "nameProject")
    var name: String? = null,
    var setting: SettingProject,
    var audioList: ArrayList<Audio>? = null,
    var mark : ArrayList<Mark> = arrayListOf()
) : Serializable {
    /**
     * Declared in the body, so id and createAt stay out of equals and copy; null lets Room
     * generate the key.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "mId")
    var id: Int? = null

    /**
     * When the project was made, in milliseconds; the project list shows the newest first.
     */
    var createAt: Long = System.currentTimeMillis()

    /**
     * Builds a new list, in order, of galleries whose filePath names an existing file; galleries
     * is unchanged.
     */
    fun getGalleriesExits(): ArrayList<Gallery> {
        val newGalleries = arrayListOf<Gallery>()
        galleries.forEach {
            if (File(it.filePath).exists()) {
                newGalleries.add(it)
            }
        }
        return newGalleries
    }
}
