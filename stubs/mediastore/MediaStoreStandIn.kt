// Stand-in for the phone's media store (the "media" content provider), which Robolectric lacks:
// it answers the app's own queries over the picture, video and audio files under a folder on
// disk, and takes the app's inserts. Register it for the authority "media" (the tests and the
// start command do).
package mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore.Files.FileColumns
import android.provider.MediaStore.MediaColumns
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, media_type INTEGER, mime_type TEXT, datetaken INTEGER, date_added INTEGER)")
    }

    override fun onCreate() = true

    private fun mediaType(file: File) = when (file.extension.lowercase()) {
        "jpg", "jpeg", "png", "webp" -> FileColumns.MEDIA_TYPE_IMAGE
        "mp4", "mov", "3gp", "mkv" -> FileColumns.MEDIA_TYPE_VIDEO
        "mp3", "aac", "m4a", "wav", "ogg" -> FileColumns.MEDIA_TYPE_AUDIO
        else -> FileColumns.MEDIA_TYPE_NONE
    }

    /** Brings the table in line with the files on disk: new ones are added, gone ones removed. */
    @Synchronized
    private fun scan() {
        root.walk().filter { it.isFile && mediaType(it) != FileColumns.MEDIA_TYPE_NONE }.forEach {
            insert(it.path, mediaType(it), null)
        }
        db.query("files", arrayOf("_data"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) if (!File(c.getString(0)).exists()) db.delete("files", "_data = ?", arrayOf(c.getString(0)))
        }
    }

    private fun insert(path: String, mediaType: Int, mimeType: String?): Long {
        val modified = File(path).lastModified()
        return db.insertWithOnConflict("files", null, ContentValues().apply {
            put(MediaColumns.DATA, path)
            put(FileColumns.MEDIA_TYPE, mediaType)
            put(MediaColumns.MIME_TYPE, mimeType)
            put(MediaColumns.DATE_TAKEN, modified)
            put(MediaColumns.DATE_ADDED, modified / 1000)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
        if (id != null) return db.query("files", projection, "_id = ?", arrayOf(id.toString()), null, null, null)
        scan()
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val path = values?.getAsString(MediaColumns.DATA) ?: return null
        val type = if (uri.pathSegments.contains("video")) FileColumns.MEDIA_TYPE_VIDEO else mediaType(File(path))
        insert(path, type, values.getAsString(MediaColumns.MIME_TYPE))
        db.query("files", arrayOf("_id"), "_data = ?", arrayOf(path), null, null, null).use {
            return if (it.moveToFirst()) ContentUris.withAppendedId(uri, it.getLong(0)) else null
        }
    }

    override fun getType(uri: Uri): String? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /** The folder whose files the media store holds. */
        var root = File(System.getProperty("java.io.tmpdir"), "media")
    }
}
