/*
 * Parcelable tree node with three strings and an optional child list, named for Gson by
 * @SerializedName. The writer and Creator must mirror each other: id, key, order, a flag, then a
 * count and each child recursively.
 */
package com.bravevel.video.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Dir(@SerializedName("id") var id: String?, @SerializedName("key") var key: String?, @SerializedName("order") var order: String?, @SerializedName("sub_level")var subLevel:ArrayList<Dir>?) :
    Parcelable {
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(this.id)
    parcel.writeString(this.key)
    parcel.writeString(this.order)
    // The 1 or 0 flag lets the reader tell a null child list from an empty one.
    if (subLevel != null){
      parcel.writeInt(1)
      parcel.writeInt(this.subLevel?.size!!)
      this.subLevel?.forEach {
        // Children are written inline depth first, matching the recursive read order.
        it.writeToParcel(parcel,0)
      }
    }else{
      parcel.writeInt(0)
    }
  }

  override fun describeContents(): Int =0

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<Dir> = Creator()

  }

  class Creator : Parcelable.Creator<Dir> {
    override fun createFromParcel(parcel: Parcel): Dir? {
      var id = parcel.readString()
      var key = parcel.readString()
      var order = parcel.readString()

      var count = 0
      var subLevels: ArrayList<Dir>? = null
      var flag: Int = parcel.readInt()
      if (flag != 0) {
        count = parcel.readInt()
        subLevels = arrayListOf()
      }
      // With flag 0, count stays 0 and subLevels stays null.
      while (count != 0) {
        count--
        subLevels?.add(createFromParcel(parcel)!!)
      }
      return Dir(id, key, order, subLevels)
    }

    override fun newArray(size: Int): Array<Dir?> = arrayOfNulls(size)

  }
}
