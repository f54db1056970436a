/*
 * Runs the video detail editing screen: it plays the edited video, opens tool fragments in the
 * detail frame, and lets the user lay images over the player, drag them and pinch them to scale. A
 * path posted to the shared view model's imagePathAddToBlank goes through a rotation step into a
 * temp file and becomes an ImageView in rlContainerDetail, paired by id with an OverlayImage
 * appended to listImagePathAddToBlank. When the player is prepared, checkCanvas resizes
 * rlContainer to the project's aspect ratio and later redraws the text decorations. On save, each
 * paired view's on-screen size and place are turned into video pixels and written into its
 * OverlayImage before the view model's save runs on the main thread.
 */
package com.bravevel.video.view.detail_video

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.ffmpeg.OptiUtils
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.DecorationText
import com.bravevel.video.model.OverlayImage
import com.bravevel.video.model.Position
import com.bravevel.video.model.SettingProject
import com.bravevel.video.model.TypePickMedia
import com.bravevel.video.utils.Constant
import com.bravevel.video.utils.Utils
import com.bravevel.video.view.custom.ControlPlayMediaCustom
import com.bravevel.video.view.custom.BravevelVideoView
import com.bravevel.video.view.detail_video.adjust.AdjustVideoFragment
import com.bravevel.video.view.detail_video.canvas.CanvasVideoFragment
import com.bravevel.video.view.detail_video.insert_text.AddTextFragment
import com.bravevel.video.view.detail_video.split.SplitVideoFragment
import com.bravevel.video.view.detail_video.transfrom.TransformFragment
import com.bravevel.video.view.detail_video.trim.TrimVideoFragment
import com.bravevel.video.view.detail_video.volumn.EditVolumeVideoFragment
import com.bravevel.video.view.gallery.GalleryActivity

import java.io.File

import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetailVideoFragment : BaseFragment() {
    /**
     * Scoped to the activity, so any other fragment of the host activity that asks for this type
     * gets this same instance, with its videoEdit, overlay list and size fields.
     */
    private val viewModel: DetailVideoViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_detail_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both setups register against viewLifecycleOwner, so their observers stop when this view
        // is destroyed while the fragment itself lives on.
        initViewModel()
        initControls()
        // Each non-null path adds one new overlay image; null values are ignored.
        viewModel.imagePathAddToBlank.observe(viewLifecycleOwner) {
            if (it != null) {
                handleAddImage(it)
            }
        }

        view.findViewById<ImageView>(R.id.ivSaveDetail).setOnClickListener {
            val playerView = requireView().findViewById<BravevelVideoView>(R.id.playerViewDetailVideo)
            val viewHeight = playerView.height

            val retriever = MediaMetadataRetriever()
            // The video is read only for the pixel size of a frame; viewHeight and that frame
            // height give the scale used for every overlay below.
            retriever.setDataSource(viewModel.videoEdit.value?.filePath)
            val bitmap =
                retriever.frameAtTime
            val width = bitmap.width
            val height = bitmap.height

            Log.d("video :", "width: $width height : $height viewHeight :$viewHeight")

            retriever.release()

            // Ratio between the on-screen player height and the real video height
            val viewPerReal = viewHeight.toFloat() / height

            // The conversion loop runs in ioScope; only the save call is switched back to the main
            // thread.
            ioScope.launch {
                if (requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail).childCount > 0) {
                    val sumView =
                        requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail).childCount
                    // Children that are not ImageViews, or whose id has no match in
                    // listImagePathAddToBlank, are passed over and keep their stored values.
                    for (index in 0 until sumView) {
                        val childAt =
                            requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail)
                                .getChildAt(index)
                        if (childAt is ImageView) {
                            val overLayImage =
                                viewModel.listImagePathAddToBlank.value?.find { image -> image.id == childAt.id }
                            if (overLayImage != null) {
                                val position = Position(childAt.x, childAt.y)
                                val viewWidth =
                                    requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail).width
                                val viewHeightData =
                                    requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail).height
                                // scaleX and scaleY do not change width and height, so the visible
                                // size is the layout size times the scale.
                                val newWidth = childAt.width * childAt.scaleX
                                val newHeight = childAt.height * childAt.scaleY

                                val leftMargin: Float

                                val topMargin: Float
                                if (childAt.scaleX != 1.0F) {
                                    leftMargin = (childAt.x / (2 * childAt.scaleX)) - 50
                                } else {
                                    leftMargin = childAt.x
                                }
                                if (childAt.scaleY != 1.0F) {
                                    topMargin = (childAt.y / (2 * childAt.scaleY)) - 50
                                } else {
                                    topMargin = childAt.y
                                }

                                position.strX = (leftMargin / viewWidth).toString() + "*W"
                                position.strY = (topMargin / viewHeightData).toString() + "*W"
                                // getDrawingRect gives the view's own box, and
                                // offsetDescendantRectToMyCoords moves it into rlContainerDetail
                                // coordinates from the layout position, without the scale.
                                val offsetViewBounds = Rect()
                                childAt.getDrawingRect(offsetViewBounds)
                                requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail)
                                    .offsetDescendantRectToMyCoords(
                                        childAt,
                                        offsetViewBounds
                                    )
                                val relativeTop = offsetViewBounds.top
                                val relativeLeft = offsetViewBounds.left
                                var leftdif = 0.0f
                                var topDif = 0.0f
                                // Scaling pivots on the view's centre, so the visible top-left
                                // moves by half the size change: a 200 px wide view at scale 1.5
                                // is 300 px wide, leftdif is -50, and the left edge moves 50 px
                                // left. The touch handler always sets scaleX and scaleY to the
                                // same value, which is why one check covers both axes.
                                if (childAt.scaleX != 1.0F) {
                                    leftdif = (childAt.width - newWidth) / 2
                                    topDif = (childAt.height - newHeight) / 2
                                }
                                // Converts the on-screen overlay size into video pixels. With the
                                // player 540 px tall and the video 1080 px tall, viewPerReal is
                                // 0.5, so a 200 px view scaled by 1.5 (300 px on screen) is stored
                                // as 600. The place is taken from the player's own top-left
                                // corner, inside the canvas.
                                overLayImage.imageWidth = (newWidth / viewPerReal).toInt()
                                overLayImage.imageHeight = (newHeight / viewPerReal).toInt()
                                overLayImage.position =
                                    Position(
                                        (relativeLeft + leftdif - playerView.left) / viewPerReal,
                                        (relativeTop + topDif - playerView.top) / viewPerReal
                                    )
                            }
                        }
                    }
                    // If the fragment has been detached by this point, the context is null and
                    // nothing is saved and no progress is shown.
                    withContext(Dispatchers.Main) {
                        val context = context ?: return@withContext
                        showProgress(activity as BaseActivity)
                        viewModel.saveEditDetailVideo(context)
                    }
                } else {
                    // postValue is used because this branch runs off the main thread; it is taken
                    // when rlContainerDetail has no children at all.
                    viewModel.onDone.postValue(true)
                }
            }
        }
    }

    /**
     * Each tool button adds its fragment over R.id.frDetailVideo through moveFragmentToAction; a
     * missing button is skipped by the safe call.
     */
    private fun initControls() {
        requireView().findViewById<LinearLayout>(R.id.llTrim)?.apply {
            setOnClickListener {
                moveFragmentToAction(TrimVideoFragment())
            }
        }
        requireView().findViewById<LinearLayout>(R.id.llCanvas)?.apply {
            setOnClickListener {
                moveFragmentToAction(CanvasVideoFragment())
            }
        }
        requireView().findViewById<LinearLayout>(R.id.llTransform)?.apply {
            setOnClickListener {
                moveFragmentToAction(TransformFragment())
            }
        }

        requireView().findViewById<LinearLayout>(R.id.llTextBox)?.apply {
            setOnClickListener {
                moveFragmentToAction(AddTextFragment())
            }
        }

        requireView().findViewById<LinearLayout>(R.id.llSplit)?.apply {
            setOnClickListener {
                moveFragmentToAction(SplitVideoFragment())
            }
        }

        requireView().findViewById<LinearLayout>(R.id.llAudio)?.apply {
            setOnClickListener {
                moveFragmentToAction(EditVolumeVideoFragment())
            }
        }
        // The picker opens with TypePickMedia.INSERT_TO_SLIDE_BLANK, and its result comes back
        // under Constant.REQUEST_ADD_MORE_IMAGE_TO_BLANK.
        requireView().findViewById<LinearLayout>(R.id.llImage).setOnClickListener {
            val intent = Intent(activity, GalleryActivity::class.java)
            intent.putExtra("TYPE_PICK_MEDIA", TypePickMedia.INSERT_TO_SLIDE_BLANK)
            startActivityForResult(intent, Constant.REQUEST_ADD_MORE_IMAGE_TO_BLANK)
        }
        // The player's current on-screen size is stored in the view model before
        // AdjustVideoFragment opens; it is 0 if the player view is not found.
        requireView().findViewById<LinearLayout>(R.id.llAdjust).setOnClickListener {
            val with =
                requireView().findViewById<BravevelVideoView>(R.id.playerViewDetailVideo)?.width ?: 0
            val height =
                requireView().findViewById<BravevelVideoView>(R.id.playerViewDetailVideo)?.height ?: 0
            viewModel.widthVideo = with
            viewModel.heightVideo = height
            moveFragmentToAction(AdjustVideoFragment())
        }

        requireView().findViewById<ImageView>(R.id.icClose)?.apply {
            setOnClickListener {
                activity?.onBackPressed()
            }
        }
        // When playback ends the control shows the play icon again and the video rewinds to its
        // start.
        requireView().findViewById<BravevelVideoView>(R.id.playerViewDetailVideo)?.setOnCompletionListener {
            requireView().findViewById<ControlPlayMediaCustom>(R.id.csControl)?.setIconPlay(true)
            it.seekTo(0)
        }

        // Each time the player is prepared it rewinds and re-lays the canvas; videoEdit must
        // already hold a value here, or the !! throws.
        requireView().findViewById<BravevelVideoView>(R.id.playerViewDetailVideo)?.setOnPreparedListener {
            if (it != null) {
                it.seekTo(0)
                checkCanvas(viewModel.videoEdit.value!!.setting)
            }
        }
    }

    /**
     * The host activity must be a BaseActivity, or the cast throws; the new fragment is added with
     * the activity's fragment manager into R.id.frDetailVideo.
     */
    private fun moveFragmentToAction(next: BaseFragment) {
        val baseActivity = activity as BaseActivity
        val manager = baseActivity.supportFragmentManager
        addFragment(baseActivity, manager, next, R.id.frDetailVideo)
    }

    private fun initViewModel() {
        // Every new videoEdit value rebinds the play control to the same player view with that
        // video.
        viewModel.videoEdit.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                requireView().findViewById<ControlPlayMediaCustom>(R.id.csControl)?.setVideoView(
                    requireView().findViewById<BravevelVideoView>(R.id.playerViewDetailVideo)!!,
                    it
                )
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Playback is paused through the control, so the control's own state matches the paused
        // player.
        requireView().findViewById<ControlPlayMediaCustom>(R.id.csControl)?.onVideoPause()
    }

    /**
     * Turns each DecorationText into a TextView in rlContainer, with its margins taken as
     * fractions of the container size: a left of 0.25 in an 800 px wide container gives a 200 px
     * left margin. The return inside forEach leaves the whole method, so a null context stops all
     * remaining items. id, position, left and top must be non-null, and colorCode must be a colour
     * string that Color.parseColor accepts, or it throws.
     */
    private fun drawText(listChild: ArrayList<DecorationText>) {
        listChild.forEach { child ->
            val context = context ?: return
            val textView = TextView(context)
            textView.id = child.id!!
            textView.textSize = child.textSize
            textView.setTextColor(Color.parseColor(child.colorCode))
            val rlContainer = requireView().findViewById<FrameLayout>(R.id.rlContainer)
            val containerWidth = rlContainer?.width ?: 0
            val containerHeight =
                requireView().findViewById<FrameLayout>(R.id.rlContainer)?.height ?: 0
            val lps = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )

            lps.leftMargin = (child.position!!.left!! * containerWidth).toInt()
            lps.topMargin = (child.position!!.top!! * containerHeight).toInt()
            textView.layoutParams = lps
            textView.text = child.text
            textView.setTypeface(textView.typeface, child.typeFace)
            requireView().findViewById<FrameLayout>(R.id.rlContainer).addView(textView)
        }
    }

    /**
     * Matches are gathered first and removed afterwards, because removing inside the index loop
     * would shift later children down and skip some. Only TextViews go; other children of
     * rlContainer stay.
     */
    private fun removeTextView() {
        val childCount = requireView().findViewById<FrameLayout>(R.id.rlContainer)?.childCount ?: 0
        val listView = ArrayList<TextView>()
        for (index in 0 until childCount) {
            if (requireView().findViewById<FrameLayout>(R.id.rlContainer)
                    .getChildAt(index) is TextView
            ) {
                listView.add(requireView().findViewById<FrameLayout>(R.id.rlContainer).getChildAt(index) as TextView)
            }
        }
        listView.forEach {
            requireView().findViewById<FrameLayout>(R.id.rlContainer)?.removeView(it)
        }
    }

    /**
     * Sizes rlContainer as the largest box of the canvas ratio that fits in frPlayerContainer,
     * centred. For C43 in a 1080 x 1200 container, 3 * 1080 / 4 = 810 fits, giving 1080 x 810; in
     * 1080 x 600 it does not, so the box is 800 x 600. Integer division truncates each side.
     */
    private fun checkCanvas(setting: SettingProject) {
        var params: FrameLayout.LayoutParams

        val viewWidth =
            requireView().findViewById<FrameLayout>(R.id.frPlayerContainer)?.width ?: 0
        val viewHeight =
            requireView().findViewById<FrameLayout>(R.id.frPlayerContainer)?.height ?: 0
        params = when (setting.canvas) {
            CanvasVideo.C11 -> {
                val size = Math.min(viewWidth, viewHeight)
                FrameLayout.LayoutParams(size, size)
            }
            CanvasVideo.C43 -> {
                if (3 * viewWidth / 4 <= viewHeight) {
                    FrameLayout.LayoutParams(viewWidth, 3 * viewWidth / 4)
                } else {
                    FrameLayout.LayoutParams(4 * viewHeight / 3, viewHeight)
                }
            }
            // C45 is taller than wide: the height is 5/4 of the width, or the width 4/5 of the
            // height.
            CanvasVideo.C45 -> {
                if (5 * viewWidth / 4 <= viewHeight) {
                    FrameLayout.LayoutParams(viewWidth, 5 * viewWidth / 4)
                } else {
                    FrameLayout.LayoutParams(4 * viewHeight / 5, viewHeight)
                }
            }
            else -> {
                // Any canvas value other than the three above gets a 16:9 box.
                if (9 * viewWidth / 16 <= viewHeight) {
                    FrameLayout.LayoutParams(viewWidth, 9 * viewWidth / 16)
                } else {
                    FrameLayout.LayoutParams(16 * viewHeight / 9, viewHeight)
                }
            }
        }
        params.gravity = Gravity.CENTER
        requireView().findViewById<FrameLayout>(R.id.rlContainer)?.apply {
            layoutParams = params
        }
        // drawText reads rlContainer's width and height, which take the new params only after a
        // layout pass, so the redraw is posted instead of being run at once. Old text views are
        // removed first, so repeated prepares do not stack copies.
        Handler().postDelayed({
            // The screen may be gone by now.
            if (view == null) return@postDelayed
            removeTextView()
            val listText = viewModel.videoEdit.value!!.listText
            if (listText != null) {
                drawText(listText)
            }
        }, 500)
    }

    /**
     * Utils.rotate writes its output into a new temp image file, and that file's path is returned
     * for display and storage; createTempImageFile must not return null, or the !! throws.
     */
    private fun rotateImage(imgPath: String): String {
        val file = File(imgPath)
        val fileCompress = OptiUtils.createTempImageFile(requireContext())
        Utils.rotate(
            imgPath,
            Uri.fromFile(file),
            requireContext(),
            fileCompress!!.path
        )
        return fileCompress.path
    }

    /**
     * The view id comes from the current time cut to an Int; the save handler uses it to find this
     * view's OverlayImage. The image starts at the container's top-left, as tall as 60% of
     * rlContainerDetail and as wide as its own aspect ratio allows: a 1000 px tall container and a
     * 1920 x 1080 image give 600 x 1066.
     */
    private fun handleAddImage(path: String) {
        val imageView: ImageView = ImageView(context)
        imageView.id = System.currentTimeMillis().toInt()
        val imagePath = rotateImage(path)
        val options = BitmapFactory.Options()
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and loads no
        // pixels.
        options.inJustDecodeBounds = true
        val file = File(imagePath)
        BitmapFactory.decodeFile(file.absolutePath, options)
        val size =
            requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail).height.toFloat() * 0.6
        val ratioImage = options.outWidth.toFloat() / options.outHeight
        val height = size.toInt()
        val width = (size * ratioImage).toInt()
        val params = RelativeLayout.LayoutParams(width, height)
        var xCoordinateSlice = 0f
        var yCoordinateSlice = 0f
        val DRAG = 1 //dragging mode
        val ZOOM = 2 //pinchZoom mode
        val NONE = 0 // initial mode

        // We can be in one of these 3 states
        var mode = NONE

        // Remember some things for zooming
        var oldDist = 1f
        params.leftMargin = 0
        params.topMargin = 0
        imageView.layoutParams = params
        imageView.setPadding(1, 1, 1, 1)
        imageView.setImageDrawable(Drawable.createFromPath(imagePath))
        imageView.adjustViewBounds = true
        // The listener keeps its own copy of the layout params and the grab offset between touch
        // events, while mode, oldDist and the slice values live in handleAddImage and are shared
        // by every event for this image.
        imageView.setOnTouchListener(object : View.OnTouchListener {
            var parms: RelativeLayout.LayoutParams? = null
            var startwidth = 0
            var startheight = 0
            var dx = 0f
            var dy = 0f
            var x = 0f
            var y = 0f
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val view = v as ImageView
                (view.drawable as BitmapDrawable).setAntiAlias(true)
                when (event.action and MotionEvent.ACTION_MASK) {
                    // The offset between the finger's raw position and the current margins is
                    // kept, so dragging keeps the same point of the image under the finger.
                    MotionEvent.ACTION_DOWN -> {
                        imageView.setBackgroundResource(R.drawable.bg_image_add)
                        parms = view.layoutParams as RelativeLayout.LayoutParams
                        startwidth = parms!!.width
                        startheight = parms!!.height
                        dx = event.rawX - parms!!.leftMargin
                        dy = event.rawY - parms!!.topMargin
                        mode = DRAG
                    }
                    MotionEvent.ACTION_UP -> {
                        imageView.setBackgroundResource(R.drawable.bg_image_add_nontouch)
                    }
                    // Lifting one of two fingers ends the gesture, so moves do nothing until a new
                    // first touch sets DRAG again.
                    MotionEvent.ACTION_POINTER_UP -> {
                        mode = NONE
                    }
                    // Zoom starts only if the two fingers are more than 5 px apart; otherwise the
                    // mode stays as it was.
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        oldDist = spacing(event)
                        if (oldDist > 5f) {
                            mode = ZOOM
                        }
                    }
                    // In DRAG the new margins are the raw finger position minus the grab offset,
                    // which moves the view with the finger.
                    MotionEvent.ACTION_MOVE -> if (mode == DRAG) {
                        x = event.rawX
                        y = event.rawY
                        parms!!.leftMargin = (x - dx).toInt()
                        parms!!.topMargin = (y - dy).toInt()
                        parms!!.rightMargin = 0
                        parms!!.bottomMargin = 0
                        parms!!.rightMargin = parms!!.leftMargin + 5 * parms!!.width
                        parms!!.bottomMargin = parms!!.topMargin + 10 * parms!!.height
                        view.layoutParams = parms
                        val offsetViewBounds = Rect()
                        imageView.getDrawingRect(offsetViewBounds)
                        requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail)
                            .offsetDescendantRectToMyCoords(imageView, offsetViewBounds)
                        val relativeTop = offsetViewBounds.top
                        val relativeLeft = offsetViewBounds.left
                        Log.d("position", "x: $relativeLeft  y: $relativeTop")
                    } else if (mode == ZOOM && event.pointerCount == 2) {
                        x = event.rawX
                        y = event.rawY
                        var newDist = spacing(event)
                        // Pinches closer than 10 px are ignored, and scales of 0.2 or below are
                        // rejected, so the image cannot shrink past that. Each step scales by the
                        // spacing's change since the last applied step.
                        if (newDist > 10) {
                            // The scale grows by the ratio of the new spacing to the last applied
                            // one: fingers going from 100 to 150 px apart at scale 1.0 give 1.5.
                            var scale: Float = ((newDist / oldDist) * view.scaleX)
                            if (scale > 0.2) {
                                // The last accepted scale is kept in both slice values and added
                                // to the margins below while zooming.
                                xCoordinateSlice = scale
                                yCoordinateSlice = scale
                                view.scaleX = scale
                                view.scaleY = scale
                                oldDist = newDist
                            }
                        }
                        x = event.rawX
                        y = event.rawY
                        parms!!.leftMargin = (x - dx + xCoordinateSlice).toInt()
                        parms!!.topMargin = (y - dy + yCoordinateSlice).toInt()
                        parms!!.rightMargin = 0
                        parms!!.bottomMargin = 0
                        parms!!.rightMargin = parms!!.leftMargin + 5 * parms!!.width
                        parms!!.bottomMargin = parms!!.topMargin + 10 * parms!!.height
                        view.layoutParams = parms
                        Log.d(
                            "position",
                            "ScaleX = " + imageView.scaleX + " leftMargin = " + x + " TopMargin = " + y + "  newWidth = " + params.width * view.scaleX + " height = " + params.height * view.scaleY
                        )
                    }
                }
                // Returning true consumes every event, including ACTION_DOWN, which is needed for
                // the later move and pointer events to reach this listener.
                return true
            }
        })
        requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail).addView(imageView)
        // The entry starts at Position(0f, 0f) with the unscaled size; the save handler replaces
        // these with the view's final place and scaled size.
        viewModel.listImagePathAddToBlank.value?.add(
            OverlayImage(
                imageView.id,
                imagePath,
                Position(0f, 0f),
                imageWidth = width,
                imageHeight = height
            )
        )
    }

    /**
     * Distance between the first two pointers: fingers 3 px apart across and 4 px apart down give
     * 5. It needs at least two pointers, which holds on ACTION_POINTER_DOWN and in the ZOOM
     * branch's pointerCount check.
     */
    private fun spacing(event: MotionEvent): Float {
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return sqrt(x * x + y * y)
    }
}
