/*
 * Lists the names from the text_style string array, draws each in its own style and marks one row
 * with a check icon. A tap reports the row's position through ITypeFaceClick, stores that position
 * as the chosen index and rebinds all rows so the check moves.
 */
package com.bravevel.video.view.detail_video.insert_text

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bravevel.video.R

class TextStyleAdapter(private val context: Context, private val listener: ITypeFaceClick) :
    RecyclerView.Adapter<TextStyleAdapter.TextStyleViewHolder>() {
    private val listStyle = arrayListOf<String>()

    init {
        listStyle.addAll(context.resources.getStringArray(R.array.text_style))
    }

    /**
     * Begins at 0, so the first row shows the check before any tap.
     */
    private var indexChosen = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextStyleViewHolder {
        return TextStyleViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_text_style, parent, false)
        )
    }

    override fun getItemCount() = listStyle.size

    override fun onBindViewHolder(holder: TextStyleViewHolder, position: Int) {
        holder.imgCheck?.visibility = if (indexChosen == position) View.VISIBLE else View.GONE
        // The position picks the style shown: 0 normal, 1 bold, 2 italic and 3 bold italic. Each
        // style is applied on top of the view's current typeface. Rows past 3 get no call and keep
        // whatever style the view already had.
        when (position) {
            0 -> holder.tvTextStyle?.setTypeface(holder.tvTextStyle?.typeface, Typeface.NORMAL)
            1 -> holder.tvTextStyle?.setTypeface(holder.tvTextStyle?.typeface, Typeface.BOLD)
            2 -> holder.tvTextStyle?.setTypeface(holder.tvTextStyle?.typeface, Typeface.ITALIC)
            3 -> holder.tvTextStyle?.setTypeface(
                holder.tvTextStyle?.typeface,
                Typeface.BOLD_ITALIC
            )
        }
        holder.itemView.setOnClickListener {
            listener.onClick(position)
            indexChosen = position
            notifyDataSetChanged()
        }
    }

    class TextStyleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTextStyle: TextView? = itemView.findViewById(R.id.tvTextStyle)
        var imgCheck: ImageView? = itemView.findViewById(R.id.icCheck)
    }

    interface ITypeFaceClick {
        fun onClick(type: Int)
    }
}
