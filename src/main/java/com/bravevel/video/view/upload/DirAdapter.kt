/*
 * Adapter that shows each Dir as one row with its key as text, and hands the tapped Dir to the
 * optional onClickItem callback.
 */
package com.bravevel.video.view.upload

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bravevel.video.R
import com.bravevel.video.model.Dir
import com.bravevel.video.utils.setSafeOnClickListener

class DirAdapter(
    var list: ArrayList<Dir>,
    var onClickItem: ((Dir) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every view type gets the same row layout, which holds the tvDate text and the llDate
        // click area used in bindData.
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_date, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as DirAdapter.ViewHolder).bindData(list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindData(item: Dir) {
            itemView.findViewById<TextView>(R.id.tvDate).text = item.key
            itemView.findViewById<LinearLayout>(R.id.llDate).setSafeOnClickListener {
                // onClickItem is read when the row is tapped, so a callback set after binding is
                // still used; while it is null a tap does nothing.
                onClickItem?.invoke(item)
            }
        }
    }

    fun setData(list: ArrayList<Dir>) {
        // Keeps the passed list itself, not a copy, then redraws all rows.
        this.list = list
        this.notifyDataSetChanged()
    }
}
