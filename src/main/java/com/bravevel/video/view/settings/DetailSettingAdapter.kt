/*
 * Shows the options for one video setting as a selectable list and writes the user's pick back
 * into a shared SettingsViewModel. The option labels come from a string array chosen by the
 * setting type. The initially checked row comes from the view model's current enum value. A tap
 * stores both the label and the matching enum, redraws the list, and raises onChoose so the
 * hosting screen can react.
 */
package com.bravevel.video.view.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bravevel.video.R
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.FrameRateVideo
import com.bravevel.video.model.OutputVideo
import com.bravevel.video.model.QualityVideo
import com.bravevel.video.model.TransactionVideo

class DetailSettingAdapter(
    val context: Context,
    val type: SettingsType,
    val viewModel: SettingsViewModel
) : RecyclerView.Adapter<DetailSettingAdapter.DetailSettingViewholder>() {

    /**
     * Option labels in display order; the row index is the only link between a label and its enum
     * value, so the resource array order must match the index mappings in init and in the click
     * handler.
     */
    private var listSettings = arrayListOf<String>()
    /**
     * Row that shows the check mark; set once from the view model in init and updated on each tap.
     */
    private var indexChosen = 0

    init {
        // Maps the current enum to a row index. Any value not matched explicitly, including a null
        // LiveData value, falls to the last index; for example, a SIZE of QualityVideo.FULL_HD or
        // no value yet both check row 3.
        indexChosen = when (type) {
            SettingsType.SIZE -> {
                listSettings.addAll(context.resources.getStringArray(R.array.sizes))
                when (viewModel.sizeValue.value) {
                    QualityVideo.MEDIUM -> 0
                    QualityVideo.LARGE -> 1
                    QualityVideo.HD -> 2
                    else -> 3
                }
            }
            SettingsType.CANVAS -> {
                listSettings.addAll(context.resources.getStringArray(R.array.canvas))
                when (viewModel.canvasValue.value) {
                    CanvasVideo.C43 -> 0
                    CanvasVideo.C11 -> 1
                    CanvasVideo.C169 -> 2
                    else -> 3
                }
            }
            SettingsType.OUTPUT_FORMAT -> {
                listSettings.addAll(context.resources.getStringArray(R.array.output_format))
                when (viewModel.outputFormatValue.value) {
                    OutputVideo.MP4 -> 0
                    else -> 1
                }
            }
            SettingsType.FRAME_RATE -> {
                listSettings.addAll(context.resources.getStringArray(R.array.frame_rate))
                when (viewModel.frameRateValue.value) {
                    FrameRateVideo.FR30 -> 0
                    else -> 1
                }
            }
            else -> {
                // Every type other than the four handled above is treated as the transaction list.
                listSettings.addAll(context.resources.getStringArray(R.array.transaction))
                when (viewModel.outputTransactionValue.value) {
                    TransactionVideo.T1 -> 0
                    TransactionVideo.T2 -> 1
                    TransactionVideo.T3 -> 2
                    else -> 3
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailSettingViewholder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_detail_settings, parent, false)
        return DetailSettingViewholder(view)
    }

    override fun getItemCount(): Int {
        return listSettings.size
    }

    override fun onBindViewHolder(holder: DetailSettingViewholder, position: Int) {
        if (!listSettings.isNullOrEmpty())
            holder.bind(listSettings[position], indexChosen == position, type)

        // The listener captures the position this row was bound with. It writes the label into the
        // text LiveData and the enum into the value LiveData, using the reverse of the mapping in
        // init.
        holder.itemView.setOnClickListener {
            indexChosen = position
            when (type) {
                SettingsType.SIZE -> {
                    viewModel.size.value = listSettings[position]
                    // Every position from 3 upward maps to FULL_HD, mirroring init, where every
                    // unmatched value maps back to 3.
                    when (position) {
                        0 -> viewModel.sizeValue.value = QualityVideo.MEDIUM
                        1 -> viewModel.sizeValue.value = QualityVideo.LARGE
                        2 -> viewModel.sizeValue.value = QualityVideo.HD
                        else -> viewModel.sizeValue.value = QualityVideo.FULL_HD
                    }
                }
                SettingsType.CANVAS -> {
                    viewModel.canvas.value = listSettings[position]
                    when (position) {
                        0 -> viewModel.canvasValue.value = CanvasVideo.C43
                        1 -> viewModel.canvasValue.value = CanvasVideo.C11
                        2 -> viewModel.canvasValue.value = CanvasVideo.C169
                        else -> viewModel.canvasValue.value = CanvasVideo.C45
                    }
                }
                SettingsType.OUTPUT_FORMAT -> {
                    viewModel.outputFormat.value = listSettings[position]

                    when (position) {
                        0 -> viewModel.outputFormatValue.value = OutputVideo.MP4
                        else -> viewModel.outputFormatValue.value = OutputVideo.MOV
                    }
                }
                SettingsType.FRAME_RATE -> {
                    viewModel.frameRate.value = listSettings[position]
                    when (position) {
                        0 -> viewModel.frameRateValue.value = FrameRateVideo.FR30
                        else -> viewModel.frameRateValue.value = FrameRateVideo.FR60
                    }
                }
                else -> {
                    viewModel.transaction.value = listSettings[position]
                    when (position) {
                        0 -> viewModel.outputTransactionValue.value = TransactionVideo.T1
                        1 -> viewModel.outputTransactionValue.value = TransactionVideo.T2
                        2 -> viewModel.outputTransactionValue.value = TransactionVideo.T3
                        else -> viewModel.outputTransactionValue.value = TransactionVideo.T4
                    }
                }
            }
            // Rebinds every row so the check mark leaves the previously chosen row and appears on
            // the new one.
            notifyDataSetChanged()
            // Set after the values are written, so an observer of onChoose, such as
            // DetailSettingsFragment, finds the new choice already stored.
            viewModel.onChoose.value = true
        }
    }

    class DetailSettingViewholder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)
        private val icDone = itemView.findViewById<ImageView>(R.id.icDone)
        private val imgCanvas = itemView.findViewById<ImageView>(R.id.imgCanvas)

        /**
         * Shows the check icon only on the chosen row and the canvas image only for the CANVAS
         * list; the safe calls let the layout omit any of these views.
         */
        fun bind(value: String, isChosen: Boolean, type: SettingsType) {
            icDone?.visibility = if (isChosen) View.VISIBLE else View.GONE

            imgCanvas?.visibility = if (type == SettingsType.CANVAS) View.VISIBLE else View.GONE
            tvTitle?.text = value
        }
    }
}
