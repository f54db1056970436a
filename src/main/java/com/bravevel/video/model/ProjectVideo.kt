package com.bravevel.video.model

import java.io.File
import java.io.Serializable
import java.util.ArrayList

data class ProjectVideo(
    var galleries: ArrayList<Gallery> = arrayListOf(),
    var volumes: Int? = 0,
    var name: String? = null,
    var setting: SettingProject,
    var audioList: ArrayList<Audio>? = null,
    var mark : ArrayList<Mark> = arrayListOf()
) : Serializable {
    /**
     * Declared in the body, so equals, hashCode and copy ignore id.
     */
    var id: Int? = null

    /**
     * Builds a new list of galleries whose file exists right now; galleries itself stays
     * unchanged.
     */
    fun getGalleriesExits(): ArrayList<Gallery> {
        val newGalleries = arrayListOf<Gallery>()
        galleries.forEach {
            val checkFileImageExist = File(it.filePath)
            if (checkFileImageExist.exists()) {
                newGalleries.add(it)
            }
        }
        return newGalleries
    }
}
