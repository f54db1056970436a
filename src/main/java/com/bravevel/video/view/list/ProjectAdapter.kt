/*
 * Binds each stored video project to a list row showing its first clip's thumbnail, a title and
 * the summed length of its clips, and passes row and options-icon taps to an IItemClick callback.
 * The list is fixed at construction, and clip lengths are read from the files again on each bind.
 */
package com.bravevel.video.view.list

import android.media.MediaMetadataRetriever
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.bravevel.video.R
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.model.VideoUtils

class ProjectAdapter(
        private val listProject: List<ProjectVideo>,
        private val listener: IItemClick
) : RecyclerView.Adapter<ProjectAdapter.ProjectViewHolder>() {

    class ProjectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView? = itemView.findViewById<TextView?>(R.id.tvTitle)
        var imgThumb: ImageView? = itemView.findViewById<ImageView?>(R.id.imgThumb)
        var tvDuration: TextView? = itemView.findViewById<TextView?>(R.id.tvDuration)
        var imgOptions: ImageView? = itemView.findViewById<ImageView?>(R.id.imgOptions)
    }

    /**
     * Implemented by the screen that owns the list: onClickItem fires for a tap anywhere on the
     * row, onClickMore for the options icon.
     */
    interface IItemClick{
        fun onClickItem(projectVideo: ProjectVideo)
        fun onClickMore(projectVideo: ProjectVideo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_project, parent, false)
        return ProjectViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
        if (listProject.isNotEmpty()){
            val galleries = listProject[position].galleries
            holder.imgThumb?.let {
                // Only the first clip's file gives the thumbnail; the signature adds that clip
                // object to Glide's cache key, and RESOURCE keeps the transformed image on disk.
                Glide.with(holder.itemView.context).load(galleries[0].filePath)
                        .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .apply(RequestOptions().signature(ObjectKey(galleries[0])))
                        .into(it)
            }

            // The fallback title counts down from the list size: with 3 projects, position 0 reads
            // Title Video 3 and position 2 reads Title Video 1; a non-null name replaces it.
            holder.tvTitle?.text = "Title Video ${listProject.size - position}"

            listProject[position].name?.let {
                holder.tvTitle?.text = it
            }

            // Total duration of all clips in the project, in milliseconds
            var duration = 0L
            // Each clip's file gets its own retriever, released in finally even on failure; an
            // exception from any clip ends the loop, and the total gathered up to then is shown.
            try {
                listProject[position].galleries?.forEach {
                    val mmr = MediaMetadataRetriever()
                    try {
                        mmr.setDataSource(it.filePath)
                        val durStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        duration += durStr!!.toLong()
                    } finally {
                        mmr.release()
                    }
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
            holder.tvDuration?.text = VideoUtils.secToTime(duration)

            holder.itemView.setOnClickListener {
                listener.onClickItem(listProject[position])
            }

            holder.imgOptions?.setOnClickListener {
                listener.onClickMore(listProject[position])
            }
        }
    }

    override fun getItemCount(): Int {
        return listProject.size
    }

}
