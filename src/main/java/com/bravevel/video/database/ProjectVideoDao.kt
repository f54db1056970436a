/*
 * Room access to saved projects: a LiveData list sorted newest createAt first, plus blocking
 * insert, update, rename and delete calls; the builder in BravevelDatabase allows no main-thread
 * queries, so these must run off the main thread.
 */
package com.bravevel.video.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.bravevel.video.model.ProjectVideo

@Dao
interface ProjectVideoDao {
    @Query("SELECT * FROM ProjectVideo ORDER BY createAt DESC")
    fun get(): LiveData<List<ProjectVideo>>

    /**
     * REPLACE removes any row with the same primary key, then inserts this one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addMoreProject(projectVideo: ProjectVideo)

    @Update
    fun updateProject(project: ProjectVideo): Int

    /**
     * Returns the number of rows renamed, 0 when no project has this mId.
     */
    @Query("UPDATE ProjectVideo SET nameProject = :newName WHERE mId = :mId")
    fun updateProject(mId: Int, newName: String):Int

    @Query("DELETE FROM ProjectVideo WHERE mId = :mId")
    fun deleteProject(mId: Int):Int
}
