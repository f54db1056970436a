/*
 * Feeds a RecyclerView with one frame thumbnail per Gallery in listGallery, followed by one
 * trailing "add" cell. The item count and view-type logic reserve position listGallery.size for
 * that cell, so positions 0 until size map straight to list indices. Taps go to the ISplit
 * listener: the add cell calls onSplit, and a frame's remove icon calls onRemove.
 */
package com.bravevel.video.view.detail_video.split

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bravevel.video.R
import com.bravevel.video.model.Gallery

class SplitVideoAdapter(private val listGallery: ArrayList<Gallery>, private val listener: ISplit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun addItemToList(gallery: Gallery) {

        // Inserting at index 0 shifts every frame down by one, and indexOf then returns 0 because
        // the new item is the first match.
        listGallery.add(0, gallery)

        notifyItemInserted(listGallery.indexOf(gallery))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 inflates the add cell; any other type inflates a frame cell.
        return if (viewType == 0) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cut_video, parent, false)
            ImageAddViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_split_video, parent, false)
            SplitVideoViewHolder(view)
        }
    }

    /**
     * The extra row is the add cell, so an empty list still shows one row.
     */
    override fun getItemCount(): Int = listGallery.size + 1

    // The last position holds the "add" item; all others show a gallery frame.
    override fun getItemViewType(position: Int): Int {
        // For example, with 3 items, positions 0 to 2 give type 1 and position 3 gives type 0.
        return if (listGallery.size == 0) {
            0
        } else if (position != listGallery.size) {
            1
        } else {
            0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ImageAddViewHolder) {
            holder.itemView.setOnClickListener {
                listener.onSplit()
            }

        } else if (holder is SplitVideoViewHolder) {

            // The disk cache stores the transformed image, not the source file.
            Glide.with(holder.itemView.context).load(listGallery[position].filePath).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(holder.imgFrame!!)

            holder.imgRemove?.setOnClickListener {
                // The row's place is read at the tap: earlier removals move it up without a
                // rebind. A row on its way out has none.
                val at = holder.adapterPosition
                if (at == RecyclerView.NO_POSITION) return@setOnClickListener
                listener.onRemove(listGallery[at])
                // The adapter never removes the item itself, so this notification relies on
                // listGallery already being one shorter once onRemove returns.
                notifyItemRemoved(at)
            }
        }

    }

    interface ISplit {
        fun onSplit()
        fun onRemove(gallery: Gallery)
    }

    class SplitVideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgRemove: ImageView? = null
        var imgFrame: ImageView? = null

        init {
            imgRemove = itemView.findViewById(R.id.imgRemove)
            imgFrame = itemView.findViewById(R.id.imgFrame)
        }
    }

    class ImageAddViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgAdd: ImageView? = itemView.findViewById(R.id.imgAdd)
    }
}
