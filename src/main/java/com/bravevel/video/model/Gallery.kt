/*
 * Room entity for one gallery entry, such as an image, video, date header, transition, blank or
 * audio item, together with per-project editing state like split times, volume, text overlays,
 * settings and adjustments. Instances are Java-serializable, and they sort newest first through
 * compareTo.
 */
package com.bravevel.video.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(
    tableName = "Gallery",
    indices = [Index(value = ["id"], unique = true)]
)
/**
 * Room does not generate the id. By default it is System.currentTimeMillis() at construction, so
 * two rows built in the same millisecond share an id unless one is set explicitly.
 */
data class Gallery(
    @ColumnInfo(name = "filePath")
    var filePath: String,
    @ColumnInfo(name = "type")
    var  type : GalleryType,
    @ColumnInfo(name = "dateAdded")
    var dateAdded: Long?=null,
    @ColumnInfo(name = "childCount")
    var childCount: Int = 0,
    @ColumnInfo(name = "isSelected")
    var isSelected: Boolean = false,
    @ColumnInfo(name = "countImage")
    var countImage: Int = 0,
    @ColumnInfo(name = "countVideo")
    var countVideo: Int = 0,
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "id")
    var id: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "strDate")
    var strDate: String? = null,
    @ColumnInfo(name = "hasProcess")
    var hasProcess: Boolean = false,
    @ColumnInfo(name = "oldFilePath")
    var oldFilePath: String? = null,
    @ColumnInfo(name = "startTimeSplit")
    var startTimeSplit : Long = 0L,
    @ColumnInfo(name = "endTimeSplit")
    var endTimeSplit : Long = 0L,
    @ColumnInfo(name = "hasSplit")
    var hasSplit : Boolean = false,
    @ColumnInfo(name = "volumeVideo")
    var volumeVideo : Float = 100f,
    @ColumnInfo(name = "listText")
    var listText : ArrayList<DecorationText>? = null ,
    @ColumnInfo(name = "setting")
    var setting: SettingProject = SettingProject(),
    @ColumnInfo(name = "adjust")
    var adjust: Adjust = Adjust(),
    @ColumnInfo(name = "LastItem")
    var isFullItem: Boolean = false,
    @ColumnInfo(name = "duration" )
    var duration : Int = 0,
    @ColumnInfo(name = "transactionType" )
    var transactionType : TransactionType = TransactionType.FADE_IN,
) : Serializable ,Comparable<Gallery> {
    // Kept out of the primary constructor, so it takes no part in equals/hashCode/copy/toString
    @ColumnInfo(name = "isDeleted")
    var isDeleted: Boolean = false

    // Newest first; on equal dates a DATE header comes before the other items
    override fun compareTo(other: Gallery): Int {
        // A null dateAdded counts as 0, so undated entries sort after every entry with a positive
        // date.
        val thisDate = dateAdded ?: 0L
        val otherDate = other.dateAdded ?: 0L
        // A larger date comes first: with this at 200 and other at 100, the result is -1.
        return if (thisDate >= otherDate) {
            if (thisDate > (other.dateAdded ?: 0L)) -1
            else {
                // With equal dates, such as both at 500, a DATE entry compared with a VIDEOS entry
                // returns -1, so a header precedes its items.
                if (type == GalleryType.DATE) {
                    if (other.type != GalleryType.DATE) {
                        return -1
                    }
                }
                // This is the mirror case, so the result stays consistent when the operands are
                // swapped.
                if (type != GalleryType.DATE && other.type == GalleryType.DATE) {
                    return 1
                }
                // Equal dates with both entries DATE, or both not DATE, count as equal.
                return 0;
            }
        } else
            +1
    }
}
