/*
 * Shows the gallery entries as a numbered grid of thumbnails for reordering. onCreateViewHolder
 * sizes each cell from the parent's measured width so three fit across. bindView writes the
 * 1-based number and loads a thumbnail through Glide, but only for video and image entries. The
 * adapter reads listGallery directly, so changes to that list show only after a notify call.
 */
package com.bravevel.video.view.editor.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.bravevel.video.R
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType

class RearrangeAdapter(val listGallery: ArrayList<Gallery>) : RecyclerView.Adapter<RearrangeAdapter.RearrangeViewHolder>() {
    class RearrangeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvSTT = itemView.findViewById<TextView?>(R.id.tvSTT)
        private val imgSlide = itemView.findViewById<ImageView?>(R.id.imgSlide)
        fun bindView(gallery: Gallery, position: Int) {
            // Positions are 0-based, so position 0 shows as 1.
            tvSTT?.text = (position+1).toString()
            // The signature ties each cached thumbnail to the Gallery object through its equals
            // and hashCode, so another entry with the same path gets its own cache key.
            imgSlide?.let { imgv ->
                if(gallery.type == GalleryType.VIDEOS || gallery.type == GalleryType.IMAGES){
                    // Only video and image entries load a thumbnail. For other types the image
                    // view is emptied, and a load still pending for an earlier entry is dropped.
                    Glide.with(itemView.context)
                            .load(gallery.filePath)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .apply(RequestOptions().signature(ObjectKey(gallery)))
                            .into(imgv)
                } else {
                    Glide.with(itemView.context).clear(imgv)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RearrangeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_rearrange, parent, false)
        // The cast holds only when the RecyclerView uses GridLayoutManager, whose generated layout
        // params are of this type; any other layout manager throws ClassCastException here.
        val layoutParams = view.layoutParams as GridLayoutManager.LayoutParams
        // Three cells across, each trimmed by 15 px: a 1080 px wide parent gives 1080 / 3 - 15 =
        // 345 px.
        layoutParams.width = parent.measuredWidth / 3 - 15
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.setMargins(5, 10, 0, 0)
        view.layoutParams = layoutParams
        return RearrangeViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listGallery.size
    }

    override fun onBindViewHolder(holder: RearrangeViewHolder, position: Int) {
        if (listGallery.isNotEmpty()) {
            holder.bindView(listGallery[position],position)
        }
    }
}
