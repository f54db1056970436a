package com.bravevel.video.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.model.User
import com.bravevel.video.utils.Constant

/**
 * Changing these entities needs a higher version, or Room refuses to open the existing file.
 */
@Database(
        entities = [
            ProjectVideo::class,
            User::class
        ],
        version = Constant.VERSION_DB
)
@TypeConverters(
    ConverterListMark::class,
    ConverterAudios::class,
    ConverterSettingProject::class,
    ConverterOutputVideo::class,
    ConverterQualityVideo::class,
    ConverterCanvasVideo::class,
    ConverterFrameRateVideo::class,
    ConverterGallery::class,
    ConverterGalleryType::class,
    ConverterMarks::class
)
abstract class BravevelDatabase : RoomDatabase() {

    abstract val projectVideoDao: ProjectVideoDao
    abstract val userDao: UserDao

    companion object {
        /**
         * Volatile so that an instance set inside the lock is seen by threads taking the lock-free
         * path.
         */
        @Volatile
        private var INSTANSE: BravevelDatabase? = null

        fun getDatabase(context: Context): BravevelDatabase {
            val tempInstanse = INSTANSE
            if (tempInstanse != null) {
                return tempInstanse
            }
            synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANSE?.let { return it }
                // The application context keeps the database from holding on to an Activity.
                // "BRAVEVEL_DATABASE" is the file name, so renaming it opens an empty database.
                val instanse = Room.databaseBuilder(
                        context.applicationContext,
                        BravevelDatabase::class.java,
                        "BRAVEVEL_DATABASE"
                ).build()
                INSTANSE = instanse
                return instanse
            }
        }
    }
}
