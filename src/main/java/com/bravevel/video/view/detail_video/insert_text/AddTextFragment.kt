/*
 * Lets the user place styled text over a video preview. Typed text becomes a TextView inside
 * rlContainer, which is sized to the project's canvas ratio over the player, and each one is
 * mirrored by a DecorationText in the shared view model's listTextAdd. Style LiveData from the
 * view model (size, colour, font index, opacity) is applied to whichever overlay is selected, both
 * on screen and in the stored records. Every added text appends a snapshot of listTextAdd to
 * mapUndo, and undo/redo move currentPoint through those snapshots and rebuild the overlays from
 * the chosen one. Positions are kept as fractions of the container's size, so they can be redrawn
 * at any container size.
 */
package com.bravevel.video.view.detail_video.insert_text

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.FontRes
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.activityViewModels
import androidx.viewpager.widget.ViewPager
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.ffmpeg.OptiUtils
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.DecorationText
import com.bravevel.video.model.Position
import com.bravevel.video.model.SettingProject
import com.bravevel.video.utils.Utils
import com.bravevel.video.view.detail_video.DetailVideoViewModel
import kotlinx.android.synthetic.main.fragment_add_text.*
import kotlin.math.min

class AddTextFragment : BaseFragment() {
    /**
     * Index into mapUndo of the snapshot now shown. Undo and redo move it by one, and adding a
     * text sets it to the last key.
     */
    private var currentPoint: Int = 0
    /**
     * Undo history: key n holds the n-th snapshot of listTextAdd, and keys run from 0 to size-1
     * because each new one is stored under mapUndo.size. It is created in initControls, and being
     * lateinit it throws if read before that.
     */
    lateinit var mapUndo: HashMap<Int, ArrayList<DecorationText>>
    /**
     * Set when the project already had texts and they were drawn as snapshot 0. While that is the
     * only snapshot, checkUndoRedo then disables both buttons.
     */
    private var hasListText = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_add_text, container, false)

    /**
     * Scoped to the activity, so the same instance and its LiveData are shared with other
     * fragments of that activity.
     */
    val viewModel: DetailVideoViewModel by activityViewModels()

    /**
     * Observers are registered before initControls. ADJUST_PAN pans the window instead of resizing
     * it when the keyboard opens, so the keyboard does not change the container size that
     * positions depend on.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        initControls()
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    /**
     * Each style observer below applies its value in four places, matching records by view id:
     * every selected TextView in rlContainer, its DecorationText in listTextAdd, its record in
     * every undo snapshot, and currentText.
     */
    private fun initViewModel() = viewModel.let { viewModel ->
        viewModel.videoEdit.observe(viewLifecycleOwner, { video ->
            if (video != null) controlPlayInsert?.setVideoView(
                videoViewInsertText,
                video
            )
        })

        // Null or empty error strings are ignored. Otherwise progress is hidden and a long toast
        // shown; if the fragment has no context, the observer returns early and no toast is shown.
        viewModel.errorProcess.observe(viewLifecycleOwner, {
            if (!it.isNullOrEmpty()) run {
                hideProgress(activity as BaseActivity)
                Toast.makeText(context ?: return@observe, it, Toast.LENGTH_LONG).show()
            }
        })

        // On true, the pending list is cleared and the flag is reset to false, so the stored true
        // is not handled again by a later observer; then the screen is popped. A false value only
        // hides the progress.
        viewModel.successProcessAddText.observe(viewLifecycleOwner, { success ->
            success?.let {
                hideProgress(activity as BaseActivity)
                if (success) {
                    viewModel.listTextAdd.value = ArrayList()
                    viewModel.successProcessAddText.value = false
                    activity?.supportFragmentManager?.popBackStack()
                }
            }
        })

        viewModel.textSize.observe(viewLifecycleOwner, {
            it?.let { size ->
                if (rlContainer.childCount > 0) for (i in 0 until rlContainer.childCount) {
                    val view: View = rlContainer[i]
                    // only the selected text takes the new size
                    if (view.isSelected && view is TextView) {
                        // TextView.textSize set this way is in sp units.
                        view.run { textSize = size }
                        viewModel.listTextAdd.value?.firstOrNull { it.id == view.id }?.run {
                            this.textSize = size
                        }
                        // Snapshots are updated as well, so that undo and redo keep the new size
                        // instead of bringing back the old one.
                        mapUndo.forEach { entry ->
                            entry.value.firstOrNull { it.id == view.id }?.run {
                                this.textSize = size
                            }
                        }
                    }
                }
                currentText?.textSize = size
            }
        })

        viewModel.colorText.observe(viewLifecycleOwner, { colorText ->
            colorText?.let {
                if (rlContainer.childCount > 0) for (i in 0 until rlContainer.childCount) {
                    val view: View = rlContainer[i]
                    // if the view is selected , we always change the color
                    if (view.isSelected && view is TextView) {
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // parse.
                        view.run { setTextColor(Color.parseColor(colorText)) }
                        viewModel.listTextAdd.value?.firstOrNull { it.id == view.id }?.run {
                            this.colorCode = colorText
                        }
                        mapUndo.forEach { entry ->
                            entry.value.firstOrNull { it.id == view.id }?.run {
                                this.colorCode = colorText
                            }
                        }
                    }
                }
                currentText?.colorCode = it
            }
        })

        viewModel.typeFace.observe(viewLifecycleOwner, { typeFace ->
            typeFace?.let { typeIndex ->
                context?.let { context ->
                    if (rlContainer.childCount > 0) {
                        for (i in 0 until rlContainer.childCount) {
                            val view: View = rlContainer[i]
                            if (view.isSelected && view is TextView) {
                                // Index 0 to 2 each pick a font resource; any other index gives
                                // bold italic (see getFontPath).
                                val font: Typeface =
                                    requireContext().resources.getFont(getFontPath(typeIndex))
                                view.run { setTypeface(font) }
                                viewModel.listTextAdd.value?.firstOrNull { it.id == view.id }?.run {
                                    this.typeFace = typeIndex
                                    // The font resource is copied to a file named after the index,
                                    // such as "2_myFont.ttf" for index 2, and that file's path is
                                    // stored with the record.
                                    this.fontPath = OptiUtils.copyFileToExternalStorage(
                                        getFontPath(typeIndex),
                                        "${typeIndex}_myFont.ttf", context
                                    ).path
                                }
                                // Each matching record in each snapshot triggers another copy to
                                // the same file name.
                                mapUndo.forEach { entry ->
                                    entry.value.firstOrNull { it.id == view.id }?.run {
                                        this.typeFace = typeIndex
                                        this.fontPath = OptiUtils.copyFileToExternalStorage(
                                            getFontPath(typeIndex),
                                            "${typeIndex}_myFont.ttf", context
                                        ).path
                                    }
                                }
                            }
                        }
                    }
                    currentText?.typeFace = typeIndex
                }
            }
        })


        viewModel.opacity.observe(viewLifecycleOwner, {
            it?.let {
                if (rlContainer.childCount > 0) for (i in 0 until rlContainer.childCount) {
                    val view: View = rlContainer[i]
                    if (view.isSelected && view is TextView) {
                        // Opacity is a percent: 50 gives alpha 0.5, and 100 is fully opaque.
                        view.run { alpha = it.toFloat() / 100 }
                        viewModel.listTextAdd.value?.firstOrNull { it.id == view.id }?.run {
                            this.opacity = it
                        }
                        mapUndo.forEach { entry ->
                            entry.value.firstOrNull { it.id == view.id }?.run {
                                this.opacity = it
                            }
                        }
                    }
                }
                currentText?.opacity = it
            }
        })
    }

    /**
     * Every later handler here reads mapUndo, so it is created first.
     */
    private fun initControls() {
        mapUndo = HashMap()
        tvTabFont?.isSelected = true
        // Tab clicks and page swipes both go through chooseTab, so the tab highlight and the pager
        // page stay in step.
        tvTabFont?.setOnClickListener {
            chooseTab(0)
        }

        tvTabColor?.setOnClickListener {
            chooseTab(1)
        }

        vpTextBox?.addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                chooseTab(position)
            }
        })

        // All wiring below is skipped when the fragment has no activity.
        activity?.let {
            vpTextBox?.let { pager ->
                pager.adapter = TabTextBoxAdapter(childFragmentManager)
            }
            // Each press either finishes editing the selected text or adds a new one; see
            // handleAddText.
            btnAddText?.setOnClickListener {
                handleAddText()
            }
            //save
            icSave?.setOnClickListener(InitControlsClickListener(this))
            //back
            icBack?.setOnClickListener {
                // Back empties listTextAdd, then leaves the screen.
                viewModel?.listTextAdd?.value = ArrayList()
                activity?.supportFragmentManager?.popBackStack()
            }
            // When playback ends, the play icon is shown again and the video rewound to the start.
            videoViewInsertText?.let { videoView ->
                videoView.setOnCompletionListener { mp ->
                    controlPlayInsert?.setIconPlay(true)
                    mp.seekTo(0)
                }
                // Canvas sizing waits for prepare, when the player container has been laid out.
                // videoEdit must be set by then, or the !! throws.
                videoView.setOnPreparedListener { mp ->
                    mp?.seekTo(0)
                    // check the canvas video :
                    viewModel.videoEdit.value!!.setting.apply {
                        checkCanvas(this)
                    }
                }
            }

            // undo
            icUndo?.setOnClickListener {
                // currentPoint is not range-checked here; only the enabled state set by
                // checkUndoRedo limits it. For a key with no snapshot, reDrawText removes the
                // texts and draws nothing.
                currentPoint--
                checkUndoRedo()
                reDrawText()
            }
            // redo
            icRedo?.setOnClickListener {
                currentPoint++
                checkUndoRedo()
                reDrawText()
            }

            // redo - undo - disable
            setUpListUndoRedo()

            // editText Add more text :
            etAddMoreText?.addTextChangedListener(object :
                TextWatcher {
                override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                }

                // Live edit of the selected text. The TextView with currentText's id gets the
                // field's text, and currentText, updated, replaces its record in listTextAdd,
                // which moves that record to the end of the list.
                override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                    val numberView = rlContainer?.childCount ?: 0
                    for (i in 0 until numberView) {
                        // When currentText is null, no child id equals null, so no view changes.
                        if (rlContainer?.getChildAt(i)?.id == currentText?.id) {
                            val textUpdate = rlContainer?.getChildAt(i) as TextView
                            textUpdate.run {
                                this.text = etAddMoreText?.text.toString()
                            }
                            // The first view with a matching id ends the search.
                            break
                        }
                    }

                    // cập nhật lại dữ liệu -> text thay đổi :
                    currentText?.let {
                        viewModel?.listTextAdd?.value?.firstOrNull { ite -> ite.id == currentText!!.id }
                            ?.run {
                                currentText!!.text = etAddMoreText.text.toString()
                                viewModel?.listTextAdd?.value?.remove(this)
                                viewModel?.listTextAdd?.value?.add(currentText!!)
                            }
                    }
                }

                override fun afterTextChanged(p0: Editable) {}
            })
        }
    }

    // region  handle all process for Undo and redo
    private fun reDrawText() {
        // Rebuilds the overlay from snapshot currentPoint: all TextViews are removed first. When
        // that key exists, listTextAdd is refilled with the snapshot's own records, not copies, so
        // later edits to them also change the snapshot.
        removeTextView()
        if (mapUndo[currentPoint] != null) {
            viewModel?.listTextAdd?.value?.clear()
            mapUndo[currentPoint].also { listChild ->
                //auto draw text
                if (listChild!!.isNotEmpty()) for (textChild in listChild) {
                    // Records with null or empty text are skipped, both on screen and in
                    // listTextAdd.
                    if (!textChild.text.isNullOrEmpty() && textChild.text!!.isNotEmpty()) {
                        TextView(requireContext()).apply {
                            this.id = textChild.id!!
                            textSize = textChild.textSize
                            setTextColor(Color.parseColor(textChild.colorCode))
                            layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT
                            ).apply {
                                // The stored position is a fraction of the container: left 0.25 in
                                // a 1080 px wide container gives a 270 px margin. A null left or
                                // top throws here.
                                leftMargin =
                                    ((rlContainer?.width ?: 0) * textChild.position?.left!!).toInt()
                                topMargin =
                                    ((rlContainer?.height ?: 0) * textChild.position?.top!!).toInt()
                            }
                            text = textChild.text
                            val font: Typeface =
                                requireContext().resources.getFont(getFontPath(textChild.typeFace))
                            this.run {
                                setTypeface(font)
                            }
                            setOnTouchListener(onTouchTextAdd)
                            rlContainer.addView(this)
                        }.also {
                            // cập nhật lại list data add text
                            viewModel?.listTextAdd?.value?.add(textChild)
                        }
                    }
                }
            }
        }
    }

    /**
     * Same drawing as reDrawText, but from a given list. Text views already in rlContainer are
     * kept, so the caller removes them first.
     */
    private fun drawText(listChild: ArrayList<DecorationText>) {
        viewModel?.listTextAdd?.value?.clear()
        //auto draw text
        for (textChild in listChild) {
            if (!textChild.text.isNullOrEmpty() && textChild.text!!.isNotEmpty()) {
                TextView(requireContext()).apply {
                    this.id = textChild.id!!
                    textSize = textChild.textSize
                    setTextColor(Color.parseColor(textChild.colorCode))
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        leftMargin =
                            ((rlContainer?.width ?: 0) * textChild.position?.left!!).toInt()
                        topMargin =
                            ((rlContainer?.height ?: 0) * textChild.position?.top!!).toInt()
                    }
                    text = textChild.text
                    val font: Typeface =
                        requireContext().resources.getFont(getFontPath(textChild.typeFace))
                    this.run {
                        setTypeface(font)
                    }
                    setOnTouchListener(onTouchTextAdd)
                    rlContainer.addView(this)
                }.also {
                    // cập nhật lại list data add text
                    viewModel?.listTextAdd?.value?.add(textChild.copy())
                }
            }
        }
    }

    private fun removeAllTextView(listChild: ArrayList<TextView>) {
        for (textChild in listChild) rlContainer.removeView(textChild)
    }

    /**
     * Only sets the buttons' starting state.
     */
    private fun setUpListUndoRedo() {
        checkUndoRedo()
    }

    //endregion

    // region set up area show name font and color
    private fun chooseTab(type: Int) {
        // Tab 0 is font and tab 1 is colour; any other value deselects both. When the page
        // changes, the pager's listener calls back here with the same index.
        context?.let {
            tvTabFont?.isSelected = type == 0
            tvTabColor?.isSelected = type == 1

            vpTextBox?.currentItem = type

        }
    }
    //endregion

    // region update data add text
    var currentText: DecorationText? = null
    /**
     * The add button has two modes. With a text selected (currentText set), it ends editing and
     * drops that text if the field is empty. With none selected, it turns the field into a new,
     * centred, selected TextView, records it in listTextAdd and appends a snapshot.
     */
    private fun handleAddText() {
        // current text = add exits add from list child : rlContainer
        if (currentText != null) {
            if (etAddMoreText?.text.isNullOrEmpty()) {
                // remove text - view and remove data from data saved
                removeTextFromDataSaved()
            }
            currentText = null
            etAddMoreText?.setText("")
        } else context?.let {
            etAddMoreText?.text.toString().also { text ->
                if (!text.isNullOrEmpty() && text.isNotEmpty()) TextView(it).apply textView@{
                    // The id is the current time in ms narrowed to Int, so it may be negative.
                    id = System.currentTimeMillis().toInt()
                    this.text = text
                    // These !! reads require every style LiveData to already hold a value.
                    textSize = viewModel.textSize.value!!
                    alpha = viewModel.opacity.value!!.toFloat() / 100
                    this.isSelected = true
                    minLines = viewModel.typeFace.value!!
                    setTextColor(Color.parseColor(viewModel?.colorText?.value!!))
                    setTypeface(
                        this.typeface,
                        viewModel.typeFace.value!!
                    )
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.CENTER
                    }
                    setBackgroundResource(R.drawable.bg_image_add)
                    setOnTouchListener(onTouchTextAdd)
                    rlContainer.addView(this)
                    // Only the new view stays selected, so style changes from the view model reach
                    // just this text.
                    for (i in 0 until rlContainer.childCount) {
                        val view = rlContainer.getChildAt(i)
                        if (view.id != this.id) {
                            view.apply {
                                isSelected = false
                                setBackgroundResource(R.drawable.bg_image_add_nontouch)
                            }
                        }
                    }
                    etAddMoreText?.setText("")
                    // If the fragment has lost its context, this returns from the surrounding
                    // context?.let, skipping the record and the snapshot.
                    this@AddTextFragment.context ?: return@let
                    Utils.hideKeyBoard(activity as BaseActivity)
                    // load Video add Width and Height
                    val width = rlContainer.width
                    val height = rlContainer.height
                    viewModel?.listTextAdd?.value?.add(
                        DecorationText(
                            id = id,
                            colorCode = viewModel?.colorText?.value!!,
                            textSize = viewModel?.textSize?.value!!,
                            fontPath = OptiUtils.copyFileToExternalStorage(
                                getFontPath(viewModel.typeFace.value!!),
                                "${viewModel.typeFace.value!!}_myFont.ttf",
                                it
                            ).path,
                            text = text,
                            typeFace = viewModel.typeFace.value!!,
                            position = Position(
                                (width / 2).toFloat(),
                                (height / 2).toFloat()
                            ).apply {
                                // The centre values passed to Position are not what is stored:
                                // left and top are set to x and y divided by the container size.
                                left = this@textView.x / width.toFloat()
                                top = this@textView.y / height.toFloat()
                            }
                        )
                    )
                    // The snapshot copies the list of references, not the DecorationText objects,
                    // so in-place edits of a record show in every snapshot holding it. Because the
                    // key is mapUndo.size, a new snapshot made after undo still goes at the end,
                    // and the ones past currentPoint stay.
                    mapUndo[mapUndo.size] = ArrayList<DecorationText>().apply {
                        this.addAll(viewModel.listTextAdd.value!!)
                    }
                    currentPoint = mapUndo.size - 1
                    // x and y above are read before the layout that centres the text, so the
                    // stored place follows where the text shows after each layout.
                    addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ -> updatePosition(view) }
                    checkUndoRedo()
                }
            }
        }
    }
    //endregion

    private fun updatePosition(textChild: View) {
        // Stores the view's place as fractions of the container: x 270 in a 1080 px wide container
        // gives left 0.25 and strX "0.25*w". The new Position replaces the record's position in
        // every snapshot holding that id; listTextAdd is not written here.
        Position(textChild.x, textChild.y).apply {
            val width = rlContainer.width
            val height = rlContainer.height
            this.strX = "${textChild.x / width}*w"
            this.strY = "${textChild.y / height}*h"
            this.left = textChild.x / width.toFloat()
            this.top = textChild.y / height.toFloat()
        }.also {
            mapUndo.forEach { entry ->
                entry.value.firstOrNull() { ite ->
                    ite.id == textChild.id
                }?.run {
                    this.position = it
                }
            }
        }
    }

    private fun removeTextFromDataSaved() {
        // Removes the selected text's view, then its record from listTextAdd. The snapshots in
        // mapUndo keep the record.
        val numberView = rlContainer?.childCount ?: 0
        for (i in 0 until numberView) {
            if (rlContainer?.getChildAt(i)?.id == currentText?.id && rlContainer?.getChildAt(i) is TextView) {
                rlContainer?.run { this.removeViewAt(i) }
                // Stopping right after removeViewAt keeps the loop from using the shifted indices.
                break
            }
        }

        viewModel?.listTextAdd?.value?.firstOrNull() { ite ->
            ite.id == currentText!!.id
        }?.run {
            viewModel?.listTextAdd?.value?.remove(this)
        }
    }

    /**
     * Type 0 disables both buttons, 1 disables only redo, 2 disables only undo, and any other
     * value enables both. Disabled buttons are drawn at half alpha.
     */
    private fun disableView(type: Int) {
        when (type) {
            0 -> {
                // disable ->  redo - undo
                icUndo.apply {
                    alpha = 0.5f
                }
                icRedo.apply {
                    alpha = 0.5f
                }
                icUndo.isEnabled = false
                icRedo.isEnabled = false
            }
            1 -> {
                // disable -> redo
                icUndo.apply {
                    alpha = 1f
                }
                icRedo.apply {
                    alpha = 0.5f
                }
                icUndo.isEnabled = true
                icRedo.isEnabled = false
            }
            2 -> {
                //disable -> undo
                icUndo.apply {
                    alpha = 0.5f
                }
                icRedo.apply {
                    alpha = 1f
                }
                icUndo.isEnabled = false
                icRedo.isEnabled = true
            }
            else -> {
                // enable
                icUndo.apply {
                    alpha = 1f
                }
                icRedo.apply {
                    alpha = 1f
                }
                icUndo.isEnabled = true
                icRedo.isEnabled = true
            }
        }
    }

    // check : disable or enable redo and undo button
    private fun checkUndoRedo() {
        // Cases are tried in order. Three snapshots with currentPoint 2 give 1 (undo only);
        // currentPoint 0 gives 2 (redo only); currentPoint 1 enables both. A single snapshot gives
        // 1 when the project had no saved texts and 0 when it had some, so the project's own texts
        // cannot be undone.
        when {
            mapUndo.size <= 0 && !hasListText -> disableView(0)
            mapUndo.size == 1 && hasListText -> disableView(0)
            currentPoint == mapUndo.size - 1 -> disableView(1)
            currentPoint == 0 -> disableView(2)
            else -> disableView(3)
        }
    }

    // check canvas video :
    private fun checkCanvas(setting: SettingProject) {
        // Fits the container to the canvas ratio inside frPlayerContainer: full width when the
        // height allows, else full height, with integer division rounding down. For 1080x1500 with
        // C45, 1080*5/4 = 1350 <= 1500, giving 1080x1350. For 1080x600 in the default 16:9 branch,
        // 607 > 600, so the size is 600*16/9 = 1066 by 600.
        val width = frPlayerContainer?.width ?: 0
        val height = frPlayerContainer?.height ?: 0
        when (setting.canvas) {
            CanvasVideo.C11 -> {
                val side = min(width, height)
                FrameLayout.LayoutParams(side, side)
            }
            CanvasVideo.C45 -> {
                if (width * 5 / 4 <= height) FrameLayout.LayoutParams(width, width * 5 / 4)
                else {
                    FrameLayout.LayoutParams(height * 4 / 5, height)
                }
            }
            CanvasVideo.C43 -> {
                if (width * 3 / 4 <= height) FrameLayout.LayoutParams(width, width * 3 / 4)
                else {
                    FrameLayout.LayoutParams(height * 4 / 3, height)
                }
            }
            else -> {
                if (width * 9 / 16 <= height) FrameLayout.LayoutParams(width, width * 9 / 16)
                else {
                    FrameLayout.LayoutParams(height * 16 / 9, height)
                }
            }
        }.apply {
            gravity = Gravity.CENTER
        }.also {
            rlContainer?.layoutParams = it
        }

        // check : to draw text if project has text decoration.
        // Runs 500 ms later, so `drawText` reads `rlContainer`'s size after the params set above.
        // Text margins are fractions of that size. This also seeds the first undo snapshot.
        Handler().postDelayed({
            // The screen may be gone by now. The texts are drawn and the first snapshot taken on
            // the first prepare only, so a later one keeps the texts added since.
            if (view == null || mapUndo.isNotEmpty()) return@postDelayed
            if (viewModel?.videoEdit?.value!!.listText.isNullOrEmpty()) {
                // An empty snapshot 0 lets undo go back to no text at all.
                mapUndo[mapUndo.size] = ArrayList()
                currentPoint = mapUndo.size - 1
            } else {
                hasListText = true
                removeTextView()
                // The old text views are removed first, because drawText only adds.
                drawText(viewModel?.videoEdit?.value!!.listText!!)
                // The copies that drawText works on are stored, so edits left by back do not
                // reach `videoEdit.listText`.
                mapUndo[mapUndo.size] = ArrayList(viewModel.listTextAdd.value!!)
                currentPoint = mapUndo.size - 1
            }
        }, 500)
    }

    private fun removeTextView() {
        rlContainer?.run {
            // Views are collected first and removed afterwards, because removing inside the index
            // loop would shift later children and skip some. Only TextViews are removed; other
            // children stay.
            val numberView = this.childCount

            val listViewTextToDelete = ArrayList<TextView>()
            for (i in 0 until numberView) {
                if (rlContainer.getChildAt(i) is TextView) {
                    listViewTextToDelete.add(rlContainer.getChildAt(i) as TextView)
                }
            }

            for (viewItem in listViewTextToDelete) rlContainer?.removeView(viewItem)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses playback when the fragment leaves the foreground.
        controlPlayInsert?.onVideoPause()
    }

    @FontRes
    private fun getFontPath(type: Int) = when (type) {
        // Maps a font index to a resource; values outside 0 to 2 fall back to bold italic.
        0 -> R.font.roboto_regular
        1 -> R.font.roboto_bold
        2 -> R.font.roboto_lightitalic
        else -> R.font.roboto_bolditalic
    }

    // region TouchEvent listener
    private val onTouchTextAdd = object : View.OnTouchListener {
        // Offset between the finger and the view's margins, set on ACTION_DOWN. One listener
        // object is shared by every text view, so these hold the values for the last view touched.
        private var xDelta: Int = 0
        private var yDelta: Int = 0

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // The cast needs FrameLayout params, which every text view here is given when it is
            // created.
            val params = v.layoutParams as FrameLayout.LayoutParams

            //active view -> update UI
            if (!v.isSelected) {
                // A touch on an unselected text selects it, deselects the rest, and loads its
                // record into currentText, the field and the style LiveData. Since that view is
                // now selected, the style observers write the same values back to it.
                v.isSelected = true
                v.setBackgroundResource(R.drawable.bg_image_add)
                for (childNumber in 0 until rlContainer.childCount) {
                    val view = rlContainer[childNumber]
                    if (view.id != v.id) {
                        view.isSelected = false
                        view.setBackgroundResource(R.drawable.bg_image_add_nontouch)
                    }
                }
                currentText =
                    viewModel.listTextAdd.value?.firstOrNull() { ite -> ite.id == v.id }
                currentText?.let {
                    // set data to textview : draw text
                    etAddMoreText.setText(it.text)
                    viewModel.textSize.value = it.textSize
                    viewModel.colorText.value = it.colorCode
                    viewModel.typeFace.value = it.typeFace
                    viewModel.opacity.value = it.opacity
                }
            }

            // Raw screen coordinates keep the offset unaffected by the view moving under the
            // finger. Down at raw 500 with margin 300 gives a delta of 200, and a move to 560 then
            // sets the margin to 360.
            val x = event.rawX.toInt()
            val y = event.rawY.toInt()
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    xDelta = x - params.leftMargin
                    yDelta = y - params.topMargin
                }
                MotionEvent.ACTION_UP -> {
                    // Release stores the new place in every snapshot.
                    updatePosition(v)
                }
                MotionEvent.ACTION_MOVE -> {
                    params.leftMargin = x - xDelta
                    params.topMargin = y - yDelta
                    v.layoutParams = params
                }
            }
            rlContainer.invalidate()
            // Returning true claims the gesture, so move and up events keep coming to this
            // listener.
            return true
        }
    }
    //endregion

    class TabTextBoxAdapter(fr: FragmentManager) : FragmentStatePagerAdapter(fr) {
        /**
         * Page 0 is the style page and every other position the colour page; getCount fixes the
         * count at two.
         */
        override fun getItem(position: Int): Fragment {
            return if (position == 0) TextStyleFragment() else ColorTextFragment()
        }

        override fun getCount(): Int {
            return 2
        }
    }
}
