/*
 * Shows the device gallery as a three-column grid, with a full-width date header for each day.
 * onCreate reads the media type and an optional chosen-item listener from the arguments.
 * initViewModel then asks the activity-scoped GalleryViewModel for data and observes its LiveData.
 * The first non-empty list builds the adapter through initAdapter. Later pages arrive on the
 * load-more LiveData and go through loadMore, which repeats the same grouping. Scrolling to the
 * last entry calls fetchListLoadMore, and isLoading blocks repeat requests until loadMore
 * finishes.
 */
package com.bravevel.video.view.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravevel.video.R
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType
import com.bravevel.video.view.gallery.adapter.SpacesItemDecoration
import com.bravevel.video.view.gallery.adapter.StickyHeaderGridAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GalleryFragment : BaseFragment() {

    /**
     * Bundle keys for the type and the listener. They are instance properties, not constants, so
     * newInstance reads them through the fragment it is building.
     */
    private val TYPE_MEDIA = "TYPE_MEDIA"
    private val TYPE_LISTENER = "TYPE_LISTENER"

    /**
     * Created once by initAdapter and kept afterwards; loadMore does nothing while it is still
     * null.
     */
    private var adapter: StickyHeaderGridAdapter? = null
    private var listener: StickyHeaderGridAdapter.IVideoChosen? = null
    private val viewModel by activityViewModels<GalleryViewModel>()

    /**
     * Selects the data source: 1 uses images, 2 and 5 use videos, and any other value uses the
     * media lists. It also decides which items the grouping step drops.
     */
    private var type: Int? = null
    /**
     * Set by fetchListLoadMore and cleared by loadMore on the main thread, so only one load-more
     * request runs at a time.
     */
    private var isLoading = false

    companion object {
        fun newInstance(type: Int) = GalleryFragment().apply {
            val args = Bundle()
            args.putInt(this.TYPE_MEDIA, type)
            arguments = args
        }

        /**
         * The listener has to be Serializable to go into the Bundle; onCreate reads it back and it
         * is later handed to the adapter.
         */
        fun newInstance(type: Int, listener: StickyHeaderGridAdapter.IVideoChosen) =
            GalleryFragment().apply {
                val args = Bundle()
                args.putInt(this.TYPE_MEDIA, type)
                args.putSerializable(this.TYPE_LISTENER, listener)
                arguments = args
            }

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gallery, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before initViewModel, which branches on type. A missing type reads as 0
        // from getInt and falls into the else branch.
        arguments?.let {
            type = it.getInt(TYPE_MEDIA)
            listener =
                it.getSerializable(TYPE_LISTENER) as StickyHeaderGridAdapter.IVideoChosen?
        }
        initViewModel()
    }

    private fun initViewModel() {
        activity?.let {
            when (type) {
                1 -> {
                    viewModel.getImages(it)
                    viewModel.listImage.observe(this) { listGallery ->
                        if (!listGallery.isNullOrEmpty()) {
                            initAdapter(listGallery)
                        }
                    }
                    viewModel.listImageLoadmore.observe(this) { loadmoreGallery ->
                        if (!loadmoreGallery.isNullOrEmpty()) {
                            loadMore(loadmoreGallery)
                        }
                    }
                }
                2, 5 -> {
                    viewModel.getVideos(it)
                    viewModel.listVideo.observe(this) { listGallery ->
                        if (!listGallery.isNullOrEmpty()) {
                            initAdapter(listGallery)
                        }
                    }
                    viewModel.listVideoLoadmore.observe(this) { loadmoreGallery ->
                        if (!loadmoreGallery.isNullOrEmpty()) {
                            loadMore(loadmoreGallery)
                        }
                    }
                }
                else -> {
                    // This branch starts no fetch and only observes the media lists.
                    viewModel.listMedia.observe(this) { listGallery ->
                        if (!listGallery.isNullOrEmpty()) {
                            initAdapter(listGallery)
                        }
                    }
                    viewModel.listMediaLoadmore.observe(this) { loadmoreGallery ->
                        if (!loadmoreGallery.isNullOrEmpty()) {
                            loadMore(loadmoreGallery)
                        }
                    }
                }
            }
            // Selection changes come from the shared view model. The adapter may still be null
            // before the first list arrives, and the ?. call skips the update in that case.
            viewModel.galleryChanged.observe(this) { mGallery ->
                if (mGallery != null) {
                    adapter?.updateGalleryChosen(mGallery)
                    checkChooseFullItem(mGallery)
                }
            }

            viewModel.galleryRemoveFromListChosen.observe(this) { mGallery ->
                if (mGallery != null) {
                    adapter?.updateGalleryChosen(mGallery)
                }
            }
        }
    }

    private fun checkChooseFullItem(mGallery: Gallery) {
    }

    private fun initAdapter(listGallery: ArrayList<Gallery>) {
        // Only the first non-empty list builds the grid; once adapter exists, later emissions of
        // the main list are ignored.
        if (adapter == null) {
            ioScope.launch {
                // Group items by day and put a date header in front of each group
                val groupedDates = HashMap<String, ArrayList<Gallery>>()
                for (gallery in listGallery) {
                    // Keys are local calendar days. A null dateAdded becomes 0L, so the item is
                    // grouped with the other null-dated items instead of failing.
                    val key = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(gallery.dateAdded ?: 0L))
                    gallery.strDate = key
                    if (!groupedDates.containsKey(key)) {
                        groupedDates[key] = ArrayList()
                    }
                    groupedDates[key]?.add(gallery)
                }
                val rs = ArrayList<Gallery>()
                // Example: items A and B on one day and C on another give [header1, A, B, header2,
                // C], five entries, with header1 childCount 2. HashMap iteration order is
                // unspecified, so the final rs.sort() decides the order.
                for (entry in groupedDates) {
                    val imagesDate = entry.value.filter { it.type == GalleryType.IMAGES }.size
                    val videosDate = entry.value.filter { it.type == GalleryType.VIDEOS }.size
                    // The group is sorted first so the header takes its dateAdded from the first
                    // item by Gallery's own ordering.
                    entry.value.sort()
                    val headerItem = Gallery(
                        filePath = "",
                        type = GalleryType.DATE,
                        dateAdded = entry.value[0].dateAdded,
                        countImage = imagesDate,
                        countVideo = videosDate,
                        strDate = entry.key,
                        childCount = entry.value.size
                    )
                    rs.add(headerItem)

                    rs.addAll(entry.value)
                }
                val iteratorMain = rs.iterator()

                when (this@GalleryFragment.type) {
                    1 -> {
                        while (iteratorMain.hasNext()) {
                            val gallery = iteratorMain.next()
                            // && binds tighter than ||, so this removes videos plus day headers
                            // with no images. A header with countImage 0 would head an empty
                            // group. Surviving headers still carry both counts.
                            if (gallery.type == GalleryType.VIDEOS || gallery.type == GalleryType.DATE && gallery.countImage == 0) {
                                iteratorMain.remove()
                            }
                        }
                    }
                    2, 5 -> {
                        while (iteratorMain.hasNext()) {
                            val gallery = iteratorMain.next()
                            // Mirror of the image case: removes images plus day headers whose
                            // countVideo is 0.
                            if (gallery.type == GalleryType.IMAGES || gallery.type == GalleryType.DATE && gallery.countVideo == 0) {
                                iteratorMain.remove()
                            }
                        }
                    }
                }
                rs.sort()
                // The adapter, layout manager and listeners touch views, so they are built on the
                // main thread. requireView() throws if the view no longer exists by then.
                withContext(Dispatchers.Main) {
                    adapter = StickyHeaderGridAdapter(rs, type!!, viewModel)
                    val layoutManager = GridLayoutManager(context, 3)
                    layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        // Headers fill the whole row of 3 spans; media items take one cell each.
                        override fun getSpanSize(position: Int): Int {
                            return if (adapter!!.isHeader(position)) layoutManager.spanCount else 1
                        }
                    }
                    listener?.let {
                        adapter?.setListener(it)
                    }
                    requireView().findViewById<RecyclerView>(R.id.rvGallery).layoutManager =
                        layoutManager
                    requireView().findViewById<RecyclerView>(R.id.rvGallery)
                        .addItemDecoration(SpacesItemDecoration(3))
                    requireView().findViewById<RecyclerView>(R.id.rvGallery).adapter = adapter
                    requireView().findViewById<RecyclerView>(R.id.rvGallery)
                        .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                                // When the last visible position reaches the adapter list's last
                                // index (29 for 30 entries), one more page is requested. isLoading
                                // stops further scroll events from repeating the request.
                                val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
                                if (lastVisiblePosition >= adapter!!.getListGallery().lastIndex && !isLoading) {
                                    fetchListLoadMore()
                                }
                            }
                        })
                }
            }
        }
    }

    private fun fetchListLoadMore() {
        // Set before the request so scroll events fired while it runs do not start more.
        isLoading = true
        context?.let {
            when (type) {
                1 -> {
                    viewModel.getImages(it)
                }
                2, 5 -> {
                    viewModel.getVideos(it)
                }
                else -> {
                    viewModel.fetchGalleryImages(it)
                }
            }
        }

    }

    private fun loadMore(listGallery: ArrayList<Gallery>) {
        // Uses the same grouping and filtering as initAdapter, but only for the new page. Headers
        // and their counts are computed from this page alone before the batch goes to
        // updateLoadMore.
        if (adapter != null) {
            ioScope.launch {
                // Group items by day and put a date header in front of each group
                val groupedDates = HashMap<String, ArrayList<Gallery>>()
                for (gallery in listGallery) {
                    val key = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(gallery.dateAdded ?: 0L))
                    gallery.strDate = key
                    if (!groupedDates.containsKey(key)) {
                        groupedDates[key] = ArrayList()
                    }
                    groupedDates[key]?.add(gallery)
                }
                val rs = ArrayList<Gallery>()
                for (entry in groupedDates) {
                    val imagesDate = entry.value.filter { it.type == GalleryType.IMAGES }.size
                    val videosDate = entry.value.filter { it.type == GalleryType.VIDEOS }.size
                    entry.value.sort()
                    val headerItem = Gallery(
                        filePath = "",
                        type = GalleryType.DATE,
                        dateAdded = entry.value[0].dateAdded,
                        countImage = imagesDate,
                        countVideo = videosDate,
                        strDate = entry.key,
                        childCount = entry.value.size
                    )
                    rs.add(headerItem)

                    rs.addAll(entry.value)
                }
                val iteratorMain = rs.iterator()

                when (this@GalleryFragment.type) {
                    1 -> {
                        while (iteratorMain.hasNext()) {
                            val gallery = iteratorMain.next()
                            if (gallery.type == GalleryType.VIDEOS || gallery.type == GalleryType.DATE && gallery.countImage == 0) {
                                iteratorMain.remove()
                            }
                        }
                    }
                    2, 5 -> {
                        while (iteratorMain.hasNext()) {
                            val gallery = iteratorMain.next()
                            if (gallery.type == GalleryType.IMAGES || gallery.type == GalleryType.DATE && gallery.countVideo == 0) {
                                iteratorMain.remove()
                            }
                        }
                    }
                }
                rs.sort()
                withContext(Dispatchers.Main) {
                    // isLoading is cleared only after the adapter holds the new page, so the next
                    // scroll check compares against the longer list.
                    adapter?.updateLoadMore(rs)
                    isLoading = false
                }
            }

        }


    }
}
