/*
 * Shows gallery media in a RecyclerView grid where date header rows and media rows share one flat
 * list, followed by one extra row for a loading indicator. getItemViewType picks the header, item
 * or loading layout from each entry's GalleryType, or from a position equal to the list size. Taps
 * on items and headers flip isSelected flags and report each change to GalleryViewModel through
 * updateMediaChosen and galleryChanged, with the chosen list capped at 7. checkFullItem then
 * groups the view model's chosen list by strDate to recompute each header's isFullItem. The
 * adapter's type value decides which media can be chosen, which count a header shows, and whether
 * rows show a remove button (4) or pass taps to a listener (5).
 */
package com.bravevel.video.view.gallery.adapter

import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bravevel.video.R
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType
import com.bravevel.video.view.gallery.GalleryViewModel

import java.io.File
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * listGallery is the caller's ArrayList itself, so the additions and removals made here change
 * that same list object.
 */
class StickyHeaderGridAdapter(
    private var listGallery: ArrayList<Gallery>, private val type: Int, private val viewModel: GalleryViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    private val typeItem = 1
    private var typeHeader = 0
    private val typeLoading = 2
    private var listener: IVideoChosen? = null
    /**
     * Becomes true once any row is removed through its remove button, and stays true until
     * setRemove changes it.
     */
    private var isRemove = false

    /**
     * Receives the tapped row's Gallery when type is 5, instead of the row's selection being
     * toggled.
     */
    interface IVideoChosen : Serializable {
        fun onChosen(gallery: Gallery?)
    }

    fun isRemove(): Boolean {
        return isRemove
    }

    fun setRemove(remove: Boolean) {
        isRemove = remove
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivImg: ImageView? = null
        var ivVideos: ImageView? = null
        var imgCheck: ImageView? = null
        var imgRemove: ImageView? = null
        var vBlur: View?

        init {
            ivImg = itemView.findViewById(R.id.ivImg)
            ivVideos = itemView.findViewById(R.id.ivVideos)
            imgCheck = itemView.findViewById(R.id.imgCheck)
            vBlur = itemView.findViewById(R.id.vBlur)
            imgRemove = itemView.findViewById(R.id.imgRemove)
        }
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvDate: TextView? = null
        var tvCount: TextView? = null
        var imgCheck: ImageView?

        init {
            tvDate = itemView.findViewById(R.id.tvDate)
            tvCount = itemView.findViewById(R.id.tvCount)
            imgCheck = itemView.findViewById(R.id.imgCheck)
        }
    }

    class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var frLoading: LinearLayout? = null

        init {
            frLoading = itemView.findViewById(R.id.frLoading)
        }
    }

    /**
     * Side length in pixels of a square item cell, set in onCreateViewHolder and reused as the
     * Glide override size; it is 0 until the first item holder is created.
     */
    private var size = 0
    /**
     * Together with type and an empty list, decides whether the loading row is shown.
     */
    private var hadLoadMore = true
    fun getHadLoadMore(): Boolean {
        return hadLoadMore
    }

    fun setHadLoadMore(hadLoadMore: Boolean) {
        this.hadLoadMore = hadLoadMore
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == typeLoading) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false)
            LoadingViewHolder(view)
        } else if (viewType == typeHeader) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_header_gallery, parent, false)
            HeaderViewHolder(view)
        } else {
            // Type 4 lays items out in 4 columns and every other type in 3, so a 1080 px wide
            // parent gives 270 px cells or 360 px cells.
            val columnCount: Int = if (type == 4) 4 else 3
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gallery, parent, false)
            //param size ảnh
            val layoutParams = view.layoutParams
            // Integer division drops the remainder, so a 1081 px parent with 3 columns still gives
            // 360 px cells.
            size = parent.measuredWidth / columnCount
            layoutParams.width = size
            layoutParams.height = size
            view.layoutParams = layoutParams
            ItemViewHolder(view)
        }
    }

    fun updateLoadMore(listNew: ArrayList<Gallery>) {
        // When the new page's first entry has the same strDate as the current last entry, that
        // first entry is dropped before appending.
        if (listGallery[listGallery.size - 1].strDate == listNew[0].strDate) {
            listNew.remove(listNew[0])
        }

        // The insert notice starts at the old size and counts only what remains of the new page,
        // so 20 old rows plus 6 new ones with a matching date insert 5 rows at positions 20 to 24.
        val sizeOld = listGallery.size
        listGallery.addAll(listNew)
        notifyItemRangeInserted(sizeOld, listNew.size)
    }

    fun getListGallery(): List<Gallery> {
        return listGallery
    }

    /**
     * Matches by filePath, copies isSelected, redraws that row and re-evaluates the headers; it
     * does nothing when no entry matches.
     */
    fun updateGalleryChosen(gallery: Gallery) {
        val child = listGallery.firstOrNull { it.filePath == gallery.filePath }
        child?.apply {
            this.isSelected = gallery.isSelected
            notifyItemChanged(listGallery.indexOf(this))
            checkFullItem()
        }
    }

    fun isHeader(position: Int): Boolean {
        // Also true for the trailing loading position, because that position equals the list size.
        return position == listGallery.size || listGallery[position].type == GalleryType.DATE
    }

    override fun getItemCount(): Int {
        // The extra row is the loading row, so an empty list still has a count of 1.
        return listGallery.size + 1
    }

    fun setListener(listener: IVideoChosen) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoadingViewHolder) {
            // The loading row is visible only when hadLoadMore is true, type is not 4 and the list
            // is empty; in every other case it is gone.
            holder.frLoading?.visibility = if (hadLoadMore && type != 4) if (listGallery.isEmpty()) View.VISIBLE else View.GONE else View.GONE
            return
        }
        if (!listGallery.isNullOrEmpty()) {
            val gallery = listGallery[position]
            if (holder is HeaderViewHolder) {
                // The header shows dateAdded as yyyy-MM-dd in the default locale.
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                holder.tvDate?.apply {
                    text = sdf.format(gallery.dateAdded!!)
                }
                // Type 1 shows the image count, types 2 and 5 show the video count, and any other
                // type shows childCount.
                val count = when {
                    type == 1 -> gallery.countImage
                    type == 2 || type == 5 -> gallery.countVideo
                    else -> gallery.childCount
                }
                holder.tvCount?.text = count.toString()
                // The check icon mirrors isFullItem, which is maintained by checkFullItem.
                holder.imgCheck?.setBackgroundResource(
                    if (gallery.isFullItem) R.drawable.ic_checked_new else R.drawable.ic_uncheck
                )

            } else if (holder is ItemViewHolder) {
                holder.ivImg?.apply {
                    // Loads the file through a file Uri, center-cropped and downsampled to the
                    // cell size for the crossfade.
                    Glide.with(holder.itemView.context).load(
                        Uri.fromFile(File(gallery.filePath))
                    ).apply(RequestOptions().centerCrop()).override(this@StickyHeaderGridAdapter.size, this@StickyHeaderGridAdapter.size)
                        .transition(DrawableTransitionOptions.withCrossFade()).into(this)
                }
                holder.ivVideos?.visibility = if (gallery.type === GalleryType.VIDEOS) View.VISIBLE else View.GONE
                holder.imgCheck?.visibility = if (gallery.isSelected) View.VISIBLE else View.GONE
                holder.vBlur?.visibility = if (gallery.isSelected) View.VISIBLE else View.GONE
                // In type 4 the selection markers are always hidden and each cell offers a remove
                // button instead.
                if (type == 4) {
                    holder.imgCheck?.visibility = View.GONE
                    holder.vBlur?.visibility = View.GONE
                    holder.imgRemove?.visibility = View.VISIBLE
                }
                holder.imgRemove?.setOnClickListener {
                    gallery.isSelected = false
                    // The index is read before removal so that the removal notice points at the
                    // row's former position.
                    val index = listGallery.indexOf(gallery)
                    listGallery.remove(gallery)
                    notifyItemRemoved(index)
                    isRemove = true
                    viewModel.updateMediaChosen(gallery)
                    viewModel.galleryChanged.value = gallery
                }
            }
            holder.itemView.setOnClickListener {
                // Type 4 ignores taps on the row itself, and type 5 only forwards the entry to the
                // listener.
                if (type == 4) return@setOnClickListener
                if (type == 5) {
                    listener?.onChosen(gallery)
                    return@setOnClickListener
                }
                if (holder is ItemViewHolder) {
                    //check with gallery
                    if (listGallery[position].isSelected == true) {
                        holder.imgCheck?.visibility = View.GONE
                        gallery.isSelected = false
                        viewModel.updateMediaChosen(gallery)
                        viewModel.galleryChanged.value = gallery
                    } else {
                        val listChosen = viewModel.listChosen.value
                        // At 7 or more chosen entries the tap is refused, and the refusal is only
                        // logged.
                        if (listChosen!!.size >= 7) {
                            Log.d("PICK_MEDIA", "MAXIMUM")
                            return@setOnClickListener
                        }
                        holder.imgCheck?.visibility = View.VISIBLE
                        gallery.isSelected = true
                        viewModel.updateMediaChosen(gallery)
                        viewModel.galleryChanged.value = gallery
                    }
                    // Any toggle can complete or break a date group, so the header check states
                    // are recomputed.
                    checkFullItem()
                } else if (holder is HeaderViewHolder) {
                    // A full header clears every chosen entry of its strDate that fits this
                    // adapter's type.
                    if (gallery!!.isFullItem) {
                        gallery.isFullItem = false
                        // Iterating a copy keeps the loop independent of any change the view model
                        // makes to its own list during the loop.
                        val listChosenCopy = ArrayList<Gallery>()
                        listChosenCopy.addAll(viewModel.listChosen.value!!)
                        for (mGallery in listChosenCopy) {
                            if (mGallery.strDate == gallery.strDate) {
                                val child = checkGalleryOfType(mGallery)
                                //gallery type ko ảnh hay video, hoặc khác strDate => dâu có pick
                                child?.apply {
                                    isSelected = false
                                    viewModel.updateMediaChosen(child)
                                    viewModel.galleryChanged.value = child
                                }
                            }
                        }
                    } else {
                        // An unfull header selects all remaining entries of its date only if all
                        // of them fit under the cap; otherwise nothing is selected.
                        if (checkEnoughForAllItem(gallery)) {
                            val listToChoose = listGallery.filter {
                                checkGalleryOfType(it) != null && it.strDate == gallery.strDate && !it.isSelected!!
                            }
                            // When every matching entry of the date is already selected, the tap
                            // does nothing.
                            if (listToChoose.isNullOrEmpty()) return@setOnClickListener
                            for (mGallery in listToChoose) {
                                val child = checkGalleryOfType(mGallery)
                                child?.apply {
                                    holder.imgCheck?.visibility = View.VISIBLE
                                    isSelected = true
                                    viewModel.updateMediaChosen(this)
                                    viewModel.galleryChanged.value = this

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts the unselected, type-matching entries of the same strDate and adds the number already
     * chosen; for example, 4 chosen plus 3 remaining gives 7, which passes, while 5 plus 3 fails.
     */
    private fun checkEnoughForAllItem(gallery: Gallery): Boolean {
        val listGallerySize = listGallery.filter {
            checkGalleryOfType(it) != null && it.strDate == gallery.strDate && !it.isSelected!!
        }.size

        val chosenCount = (viewModel.listChosen.value?.size ?: 0)
        return chosenCount + listGallerySize <= 7
    }

    // Returns the gallery when its media type fits this adapter's type, otherwise null
    private fun checkGalleryOfType(gallery: Gallery): Gallery? {
        // Type 0 accepts images and videos, type 1 accepts images, and types 2 and 5 accept
        // videos; any other type, including 4, accepts nothing.
        return when (type) {
            0 -> {
                if (gallery.type != GalleryType.IMAGES && gallery.type != GalleryType.VIDEOS) {
                    null
                } else gallery
            }
            1 -> if (gallery.type != GalleryType.IMAGES) null else gallery
            2, 5 -> if (gallery.type != GalleryType.VIDEOS) null else gallery
            else -> null
        }
    }

    /**
     * Groups the view model's type-matching chosen entries by strDate, with a null date keyed as
     * an empty string.
     */
    private fun checkFullItem() {
        val mapChosen: HashMap<String, ArrayList<Gallery>> = hashMapOf()
        for (gallery in viewModel.listChosen.value!!) {
            val child = checkGalleryOfType(gallery)

            child?.apply {
                if (!mapChosen.containsKey(this.strDate ?: "")) {
                    mapChosen[this.strDate ?: ""] = arrayListOf()
                    mapChosen[this.strDate ?: ""]?.add(this)
                } else {
                    mapChosen[this.strDate ?: ""]?.add(this)
                }
            }
        }
        // Dates with at least one chosen item are visited here; headers of the other dates are
        // cleared below.
        val iterator = mapChosen.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val key = entry.key
            val value = entry.value
            // A date whose header row is not in the current list is skipped.
            val header = listGallery.firstOrNull { it.strDate == key && it.type == GalleryType.DATE }

            header?.apply {
                val count = when {
                    this@StickyHeaderGridAdapter.type == 1 -> countImage
                    this@StickyHeaderGridAdapter.type == 2 || this@StickyHeaderGridAdapter.type == 5 -> countVideo
                    else -> childCount
                }

                // A date is full when its chosen count equals the header's count; for example, a
                // header with countImage 4 and 4 chosen images of that date becomes full, and a
                // row is redrawn only when its flag actually changes.
                if (isFullItem != (value.size == count)) {
                    isFullItem = value.size == count
                    notifyItemChanged(listGallery.indexOf(this))
                }
            }
        }
        // A date with nothing chosen any more is not full.
        listGallery.filter { it.type == GalleryType.DATE && !mapChosen.containsKey(it.strDate ?: "") }.forEach {
            // These headers get no per-row notice; the full refresh below redraws them.
            it.isFullItem = false
        }

        // Rebinds every row, which also covers the headers cleared above.
        notifyDataSetChanged()
    }


    override fun getItemViewType(position: Int): Int {
        // A position equal to the list size is the loading row; otherwise a DATE entry is a header
        // and every other entry is a media item.
        return if (position == listGallery.size) {
            typeLoading
        } else {
            if (listGallery[position].type === GalleryType.DATE) {
                typeHeader
            } else {
                typeItem
            }
        }

    }
}
