/*
 * Room access to the user table: LiveData holding the first row, or null when empty, plus
 * insert-or-replace by key and delete by key.
 */
package com.bravevel.video.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.bravevel.video.model.User

@Dao
interface UserDao {
    @Query("SELECT * FROM USER")
    fun getUser(): LiveData<User>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addUserData(user: User)

    @Delete
    fun deleteUser(user: User)
}
