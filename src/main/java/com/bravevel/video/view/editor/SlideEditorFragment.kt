/*
 * Shows the project's slides in a RecyclerView with a transition item between each pair, and turns
 * the editor's add, delete and rearrange actions into changes to the shared EditorViewModel
 * project. Each edit changes projectVideo's galleries and republishes it, and the projectVideo
 * observer then rebuilds or refreshes the adapter. The isAdd and isDelete flags pick which refresh
 * runs: an action sets one before its change, and the matching refresh path clears it. The
 * adapter's selected slide anchors inserts and deletes. Each list rebuild resets galleryChosen,
 * which enables or disables the title, media and rearrange buttons.
 */
package com.bravevel.video.view.editor

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType
import com.bravevel.video.model.TypePickMedia
import com.bravevel.video.utils.Constant
import com.bravevel.video.view.detail_video.DetailVideoActivity
import com.bravevel.video.view.editor.adapter.SlideEditorAdapter
import com.bravevel.video.view.editor.rearrange.RearrangeFragment
import com.bravevel.video.view.gallery.GalleryActivity
import java.io.File
import kotlinx.android.synthetic.main.fragment_slide_editor.*
import kotlinx.coroutines.launch

class SlideEditorFragment : BaseFragment() {
    /**
     * Scoped to the host activity, so other fragments of that activity see the same project
     * instance.
     */
    private val viewModel: EditorViewModel by activityViewModels()
    /**
     * When set, the next project update refreshes the existing adapter through addBlank instead of
     * rebuilding it; addBlank clears it again.
     */
    private var isAdd = false
    /**
     * When set, the next project update goes through deleteMedia, which clears it; if isAdd is
     * also set, the add path is taken instead.
     */
    private var isDelete = false

    /**
     * Adapter position of the deleted slide, with transitions counted, so slide k sits at position
     * 2k.
     */
    private var indexDelete = 0
    /**
     * Adapter position of the selected slide when a title is added, or 0 when nothing is selected.
     */
    private var indexInsert = 0
    var listener: IMarkClick? = null

    interface IMarkClick {
        fun onClick()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_slide_editor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()

        initControls()
    }

    private fun initViewModel() {
        viewModel.projectVideo.observe(viewLifecycleOwner, {
            if (it != null) {
                if (it.galleries != null && it.galleries.isNotEmpty()) {
                    if (!isAdd && !isDelete) {
                        initAdapter(it.galleries)
                    } else if (isAdd) {
                        addBlank(it.galleries)
                    } else {
                        deleteMedia(it.galleries)

                    }

                } else {
                    // A null or empty gallery list shows an empty adapter and leaves both flags as
                    // they are.
                    initAdapter(arrayListOf())
                }
            }
        })

        viewModel.listGalleryAddMore.observe(viewLifecycleOwner, {
            if (!it.isNullOrEmpty()) {
                handleAddMoreMedia(it)
            }
        })
        viewModel.listGalleryAddSplit.observe(viewLifecycleOwner, {
            if (!it.isNullOrEmpty()) {
                handleAddSplitMedia(it)
            }
        })

        viewModel.selectedChanged.observe(viewLifecycleOwner, {
            if (it != null) {
                val index = it
                // every slide is followed by a transition item in the list
                rvSlide.scrollToPosition(index * 2)
                mAdapter.changeSelected(index)
            }
        })

    }

    private fun handleAddMoreMedia(listGallery: ArrayList<Gallery>) {
        // Set once media come back, not when the picker opens, so a cancelled pick leaves it
        // clear: the project update caused by the insert takes the addBlank path.
        isAdd = true
        ioScope.launch {
            // Added media take the project's canvas, the one that all clips share.
            listGallery.forEach { gallery -> gallery.setting.canvas = viewModel.projectVideo.value!!.setting.canvas }
            if (viewModel.projectVideo.value!!.galleries.isNotEmpty()) {
                val arrGallery = arrayListOf<Gallery>()
                arrGallery.addAll(viewModel.projectVideo.value!!.galleries)
                var gallerySelected: Gallery? = null
                mAdapter.mediaSelected?.let { currentGallery ->
                    gallerySelected =
                        viewModel.projectVideo.value!!.galleries.firstOrNull { gly -> currentGallery.id == gly.id }
                }
                // Inserts before the selected slide: with galleries [A, B, C], B selected and
                // picked [X, Y], the result is [A, X, Y, B, C]. With no selection the galleries
                // stay unchanged but are still reposted.
                if (gallerySelected != null) {
                    arrGallery.addAll(
                        viewModel.projectVideo.value!!.galleries.indexOf(gallerySelected!!),
                        listGallery
                    )
                    // Swaps in the copy instead of editing the existing list in place.
                    viewModel.projectVideo.value!!.galleries = arrGallery
                }

            } else {
                // An empty project simply takes the picked media as its galleries.
                viewModel.projectVideo.value!!.galleries = listGallery
            }
            // postValue delivers the update on the main thread, whatever thread this coroutine
            // runs on; with isAdd set, the observer then takes the addBlank refresh.
            viewModel.projectVideo.postValue(viewModel.projectVideo.value)

        }
    }
    /**
     * Inserts split pieces before the selected slide, as handleAddMoreMedia does, but leaves isAdd
     * unset, so with both flags clear the repost rebuilds the adapter through initAdapter; nothing
     * is posted when no slide is selected.
     */
    private fun handleAddSplitMedia(listGallery: ArrayList<Gallery>) {
        ioScope.launch {
            val arrGallery = arrayListOf<Gallery>()
            arrGallery.addAll(viewModel.projectVideo.value!!.galleries)
            var gallerySelected: Gallery? = null
            mAdapter.mediaSelected?.let { currentGallery ->
                gallerySelected =
                    viewModel.projectVideo.value!!.galleries.firstOrNull { gly -> currentGallery.id == gly.id }
            }
            if (gallerySelected != null) {
                arrGallery.addAll(
                    viewModel.projectVideo.value!!.galleries.indexOf(gallerySelected!!),
                    listGallery
                )
                viewModel.projectVideo.value!!.galleries = arrGallery
                viewModel.projectVideo.postValue(viewModel.projectVideo.value)
            }
        }
    }

    private fun initControls() {
        viewModel.galleryChosen.observe(viewLifecycleOwner, {
            // No chosen slide, or one whose file is gone, disables rearrange, title and media; the
            // delete button is not toggled here.
            if (it != null && !it.isDeleted) {
                llResort.isEnabled = true
                llTitle.isEnabled = true
                llMedia.isEnabled = true
            } else {
                llResort.isEnabled = false
                llTitle.isEnabled = false
                llMedia.isEnabled = false
            }
        })

        llResort?.setOnClickListener {
            // Adds RearrangeFragment into the host activity's frEditor container.
            addFragment2(
                activity as BaseActivity,
                (activity as BaseActivity).supportFragmentManager,
                RearrangeFragment(),
                R.id.frEditor
            )

        }

        llDelete?.setOnClickListener {
            val mediaSelected = mAdapter.mediaSelected
            if (mediaSelected != null) {
                // Set before the view model call so that the resulting project update takes the
                // deleteMedia refresh.
                isDelete = true
                indexDelete = mAdapter.listGallery.indexOf(mediaSelected)
                viewModel.deleteMedia(mediaSelected)
            }
        }

        llTitle?.setOnClickListener {
            // Set before addBlank is requested so that the resulting project update refreshes the
            // list instead of rebuilding it.
            isAdd = true
            val mediaSelected = mAdapter.mediaSelected
            indexInsert = if (mediaSelected != null) {
                mAdapter.listGallery.indexOf(mediaSelected)
            } else {
                0
            }

            context?.let {
                showProgress(activity as BaseActivity)
                viewModel.addBlank(mAdapter.mediaSelected, it)

            }
        }

        llMedia?.setOnClickListener {
            val intent = Intent(activity, GalleryActivity::class.java)
            // Tells the picker to insert into the normal slide list; its result returns under
            // REQUEST_CODE_ADD_MORE_GALLERY.
            intent.putExtra("TYPE_PICK_MEDIA", TypePickMedia.INSERT_TO_SLIDE_NORMAL)
            startActivityForResult(intent, Constant.REQUEST_CODE_ADD_MORE_GALLERY)
        }
    }


    private lateinit var mAdapter: SlideEditorAdapter

    private fun initAdapter(arrGallery: List<Gallery>) {
        // Creates a new adapter over the interleaved slide and transition list each time it is
        // called.
        mAdapter = SlideEditorAdapter(
            generateList(arrGallery),
            object : SlideEditorAdapter.ISlideClick {
                override fun onClick(gallery: Gallery) {
                    // Slides whose file is missing, as marked in generateList, do not open the
                    // detail screen.
                    if (!gallery.isDeleted) {
                        DetailVideoActivity.start(activity as BaseActivity, gallery)
                    }
                }

                override fun onChoose(gallery: Gallery) {
                    // Matches by id against the project's galleries; an item with no match changes
                    // neither galleryChosen nor position.
                    val gallerySelected =
                        viewModel.projectVideo.value!!.galleries.firstOrNull { it.id == gallery.id }
                    if (gallerySelected != null) {
                        viewModel.galleryChosen.value = gallerySelected
                    }

                    if (gallerySelected != null && !gallerySelected.isDeleted) {
                        // position is the index within getGalleriesExits(), not within galleries,
                        // and is set only for slides whose file exists.
                        viewModel.position.value =
                            viewModel.projectVideo.value!!.getGalleriesExits().indexOf(
                                gallerySelected
                            )
                    }
                }

            })
        rvSlide?.adapter = mAdapter
    }

    private fun addBlank(arrGallery: List<Gallery>) {
        // Clears the flag first so that later project updates rebuild the adapter normally.
        isAdd = false
        mAdapter.updateList(generateList(arrGallery))
    }

    private fun deleteMedia(arrGallery: List<Gallery>) {
        isDelete = false
        mAdapter.updateList(generateList(arrGallery))
        // Selects the slide before the deleted one: deleting at adapter position 4 (third slide)
        // selects position 2 (second slide), and deleting the first slide keeps position 0.
        mAdapter.indexChosen = if (indexDelete == 0) {
            0
        } else {
            indexDelete - 2
        }
        // Redraws the whole list so the new indexChosen is shown.
        mAdapter.notifyDataSetChanged()
    }

    private fun generateList(arrGallery: List<Gallery>): ArrayList<Gallery> {
        val arrGalleryAdapter = arrayListOf<Gallery>()
        arrGallery.forEach { gallery ->
            gallery.isDeleted = !File(gallery.filePath).exists()
            arrGalleryAdapter.add(gallery)
            // transition item placed after each slide; the trailing one is dropped below
            arrGalleryAdapter.add(Gallery("", GalleryType.TRANSITION))
        }
        // Drops the trailing transition: [A, B] becomes [A, T, B, T] and then [A, T, B], and an
        // empty input stays empty.
        if (arrGalleryAdapter.size > 1) {
            arrGalleryAdapter.removeAt(arrGalleryAdapter.size - 1)
        }
        if (arrGalleryAdapter.size > 0) {
            // Every rebuild resets galleryChosen to the first slide, which updates the button
            // states set up in initControls.
            viewModel.galleryChosen.value = arrGalleryAdapter[0]
        }
        return arrGalleryAdapter
    }


}
