/*
 * Shows the colour codes from the color_list string array as a strip of swatches and reports the
 * tapped code through IColorPicker. One chosen index is kept. A tap stores that index, sends the
 * row's code to the listener and rebinds every row, so the inset and chosen background move to the
 * new row.
 */
package com.bravevel.video.view.detail_video.insert_text

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bravevel.video.R

class ColorPickerAdapter(private val context: Context, private val listener: IColorPicker) :
    RecyclerView.Adapter<ColorPickerAdapter.ColorPickerViewHolder>() {
    private var listColor = arrayListOf<String>()

    init {
        listColor.addAll(context.resources.getStringArray(R.array.color_list))
    }

    /**
     * Starts at 0, so the first swatch is drawn as chosen before any tap, though the listener
     * hears nothing until a click.
     */
    private var indexChosen = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorPickerViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_clolor_picker, parent, false)
        view.layoutParams.apply {
            // Each swatch is one eighteenth of the list's measured width and three times as tall:
            // a 1080 px list gives 60 by 180 px swatches.
            width = parent.measuredWidth / 18
            height = width * 3
            view.layoutParams = this
        }
        return ColorPickerViewHolder(view)
    }

    override fun getItemCount() = listColor.size

    override fun onBindViewHolder(holder: ColorPickerViewHolder, position: Int) {
        try {
            holder.vColor?.setBackgroundColor(Color.parseColor(listColor[position]))
            (holder.vColor?.layoutParams as ConstraintLayout.LayoutParams).apply {
                // The chosen swatch is inset 2 px on each side so the chosen background shows
                // around it, and other rows reset to 0 because views are reused.
                val margin = if (indexChosen == position) 2 else 0
                setMargins(margin, margin, margin, margin)
                holder.vColor?.layoutParams = this
            }
            // A row no longer chosen, or reused for another colour, loses the chosen background.
            holder.csMain?.background = if (indexChosen == position) context.getDrawable(R.drawable.bg_clolor_chosen) else null
            holder.itemView.setOnClickListener {
                indexChosen = position
                listener.onColorChosen(listColor[position])
                notifyDataSetChanged()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    class ColorPickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var vColor: View? = itemView.findViewById(R.id.vColor)
        var csMain: ConstraintLayout? = itemView.findViewById(R.id.csMain)
    }

    interface IColorPicker {
        fun onColorChosen(colorCode: String)
    }
}
