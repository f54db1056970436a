/*
 * Drives an editor timeline in which media slides alternate with transition entries in one list.
 * Transition rows get TransactionViewHolder and every other type gets SlideEditorViewHolder, which
 * numbers the slide, sizes it to the canvas ratio, loads its image and lays its decoration texts
 * over it after a delay. indexChosen is the shared state: taps and changeSelected move it,
 * bindView draws the highlight from it and mediaSelected reads it. Slide taps go to ISlideClick,
 * and transition taps open TransactionDialog.
 */
package com.bravevel.video.view.editor.adapter

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bravevel.video.R
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.DecorationText
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType
import com.bravevel.video.model.TransactionType
import com.bravevel.video.view.custom.TransactionDialog

class SlideEditorAdapter(val listGallery: ArrayList<Gallery>, private val listener: ISlideClick) : RecyclerView.Adapter<SlideEditorAdapter.EditorViewHolder>() {
    private var ITEM_TRANSITION = 0
    private val ITEM_MEDIA = 1
    private val ITEM_BLANK = 2
    /**
     * Adapter position, not slide number, of the highlighted row; slides sit at even positions.
     */
    var indexChosen = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditorViewHolder {
        return when (viewType) {
            ITEM_TRANSITION -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_transaction, parent, false)
                TransactionViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_slide, parent, false)
                SlideEditorViewHolder(view)
            }
        }
    }

    abstract class EditorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bindView(gallery: Gallery, position: Int, indexChosen: Int)
    }

    class SlideEditorViewHolder(itemView: View) : EditorViewHolder(itemView) {
        private val tvSTT = itemView.findViewById<TextView?>(R.id.tvSTT)
        private val imgSlide = itemView.findViewById<ImageView?>(R.id.imgSlide)
        private val imgChosenRect = itemView.findViewById<ImageView?>(R.id.imgRect)
        private val frSlideContainer = itemView.findViewById<FrameLayout?>(R.id.frSlideContainer)
        private val csMain = itemView.findViewById<FrameLayout?>(R.id.csFrame)
        /**
         * Handler() takes the looper of the thread creating the holder, here the main thread, so
         * posted text drawing runs on the UI thread and can be cancelled for this row alone.
         */
        private val handler = Handler()

        override fun bindView(gallery: Gallery, position: Int, indexChosen: Int) {
            // Slides sit at even positions with a transition between each, so (position + 2) / 2
            // numbers positions 0, 2 and 4 as 1, 2 and 3; integer division gives an odd position
            // the number of the slide before it.
            tvSTT?.text = ((position + 2) / 2).toString()
            imgChosenRect?.visibility = if (position == indexChosen) View.VISIBLE else View.GONE
            val heightDefine = itemView.context.resources.getDimensionPixelOffset(R.dimen.dp115)
            // Width follows the canvas ratio at a fixed height. With integer math a 230 px height
            // gives 306 px for 4:3 and 408 px for 16:9, and an unlisted canvas gives width 0.
            val widthLayout = when (gallery.setting.canvas) {
                CanvasVideo.C43 -> {
                    heightDefine * 4 / 3
                }
                CanvasVideo.C11 -> {
                    heightDefine
                }
                CanvasVideo.C45 -> {
                    heightDefine * 4 / 5
                }
                CanvasVideo.C169 -> {
                    heightDefine * 16 / 9
                }
                else -> 0
            }
            val param: FrameLayout.LayoutParams = FrameLayout.LayoutParams(widthLayout, heightDefine)
            param.setMargins(45, 0, 0, 0)
            csMain?.let {
                it.layoutParams = param
                // A row bound again drops the texts still pending for the slide it showed before.
                handler.removeCallbacksAndMessages(null)
                if (!gallery.listText.isNullOrEmpty()) {
                    // Draw the texts once the container has been laid out
                    handler.postDelayed({
                        drawText(gallery.listText!!, it.context)
                    }, 500)
                } else {
                    removeTextView()
                }
            }
            imgSlide?.let { imgv ->
                if (gallery.type == GalleryType.VIDEOS || gallery.type == GalleryType.IMAGES || gallery.type == GalleryType.BLANK) {
                    // A deleted source shows the error drawable in place of its file.
                    if (gallery.isDeleted) {
                        Glide.with(itemView.context)
                                .load(R.drawable.ic_video_error)
                                .into(imgv)
                    } else {
                        Glide.with(itemView.context)
                                .load(gallery.filePath)
                                .into(imgv)
                    }
                }
            }
        }

        /**
         * Rebuilds the text overlay from scratch; old TextViews are removed first so that repeated
         * draws do not stack. Each text's position is stored as fractions of the container size:
         * left 0.25 in a 400 px wide container gives a 100 px left margin. A container that has
         * not been laid out yet has size 0 and puts every text at its corner.
         */
        fun drawText(listChild: ArrayList<DecorationText>, context: Context) {
            removeTextView()
            for (textModel in listChild) {
                val textVideo = TextView(context)
                textVideo.id = textModel.id!!
                // The stored size is halved for the small preview, so 40 becomes 20 sp.
                textVideo.textSize = textModel.textSize / 2
                textVideo.setTextColor(Color.parseColor(textModel.colorCode))
                var widthFrCtn = 0
                var heightFrCtn = 0
                frSlideContainer?.let {
                    widthFrCtn = it.width
                    heightFrCtn = it.height
                }

                val params = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.leftMargin = (textModel.position!!.left!! * widthFrCtn).toInt()
                params.topMargin = (textModel.position!!.top!! * heightFrCtn).toInt()
                textVideo.layoutParams = params
                textVideo.text = textModel.text
                textVideo.setTypeface(textVideo.typeface, textModel.typeFace)
                frSlideContainer?.addView(textVideo)
            }
        }

        private fun removeTextView() {
            frSlideContainer?.let {
                // Matching children are collected first and removed afterwards, because removing
                // inside the index loop would shift later children down and skip some of them.
                val listView: MutableList<TextView> = mutableListOf()
                val count = it.childCount
                for (i in 0 until count) {
                    val childView = it.getChildAt(i)
                    if (childView is TextView) {
                        listView.add(childView)
                    }
                }
                for (childView in listView) {
                    it.removeView(childView)
                }
            }
        }
    }

    class TransactionViewHolder(itemView: View) : EditorViewHolder(itemView) {
        private val imgTransition = itemView.findViewById<ImageView?>(R.id.imgTransition)
        override fun bindView(gallery: Gallery, position: Int, indexChosen: Int) {
        }
    }

    override fun getItemCount(): Int {
        return listGallery.size
    }

    override fun getItemViewType(position: Int): Int {
        // BLANK gets its own type code, but onCreateViewHolder has no branch for it, so blank
        // entries use the slide layout and SlideEditorViewHolder.
        return when (listGallery[position].type) {
            GalleryType.TRANSITION -> ITEM_TRANSITION
            GalleryType.BLANK -> ITEM_BLANK
            else -> ITEM_MEDIA
        }
    }

    override fun onBindViewHolder(holder: EditorViewHolder, position: Int) {
        if (listGallery.isNotEmpty()) {
            holder.bindView(listGallery[position], position, indexChosen)
            // The listener captures this bind's position; each selection change calls
            // notifyDataSetChanged, which rebinds every row. A first tap on a slide reports
            // onChoose and moves the highlight, and a tap on the highlighted slide reports
            // onClick.
            holder.itemView.setOnClickListener {
                if (holder is SlideEditorViewHolder) {
                    if (indexChosen == position) {
                        listener.onClick(listGallery[position])
                    } else {
                        listener.onChoose(listGallery[position])
                        indexChosen = position
                        notifyDataSetChanged()
                    }
                } else {
                    // A transition's type is stored on the entry after it. That value is passed to
                    // the dialog as the starting choice, and a confirmed choice is written back to
                    // the same entry without a redraw.
                    listGallery[position + 1].transactionType.run {
                        val iTransaction = object : TransactionDialog.ITransactionType {
                            override fun onResultOK(type: TransactionType) {
                                listGallery[position + 1].transactionType = type
                            }
                        }
                        TransactionDialog(this, holder.itemView.context, iTransaction).show()
                    }
                }
            }
        }
    }

    // Slides alternate with transitions, so a slide index maps to position * 2
    fun changeSelected(slideIndex: Int) {
        Log.d("INDEX_SELECTED", slideIndex.toString())
        if (slideIndex * 2 != indexChosen) {
            indexChosen = slideIndex * 2
            notifyDataSetChanged()
        }
    }

    val mediaSelected: Gallery? get() {
        if (listGallery.isNotEmpty()) {
            return listGallery[indexChosen]
        }
        return null
    }

    /**
     * listNew must be a different list from listGallery, since clearing first would empty both;
     * indexChosen is left unchanged.
     */
    fun updateList(listNew: ArrayList<Gallery>) {
        listGallery.clear()
        listGallery.addAll(listNew)
        notifyDataSetChanged()
    }

    interface ISlideClick {
        fun onChoose(gallery: Gallery)
        fun onClick(gallery: Gallery)
    }
}
