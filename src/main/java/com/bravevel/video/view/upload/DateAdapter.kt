/*
 * Shows DateModel entries as rows with their date text and reports a tapped row through the
 * optional onClickItem callback. The public list is read directly on every count and bind, and a
 * null callback makes taps do nothing.
 */
package com.bravevel.video.view.upload

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravevel.video.R

class DateAdapter(var list: List<DateModel>, var onClickItem: ((item: DateModel) -> Unit)? = null):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_date, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindData(item: DateModel) {
            itemView.findViewById<TextView>(R.id.tvDate).text = item.date
            // The listener is set again on every bind, so a recycled row reports the item it now
            // shows.
            itemView.findViewById<LinearLayout>(R.id.llDate).setOnClickListener {
                onClickItem?.invoke(item)
            }
        }

    }
}
