/*
 * Lets the user place pictures over a blank-slide video preview and shows the project's texts,
 * then maps the pictures' on-screen placement into the video frame's pixel space for saving. The
 * activity-shared view model drives it. A videoEdit value binds the playback control. Each
 * imagePathAddToBlank value goes to handleAddImage, which adds a draggable, pinch-scalable
 * ImageView and records an OverlayImage with the same view id. On save, each ImageView is matched
 * to its OverlayImage by that id, its rect and scale are divided by the screen-to-frame ratio, and
 * saveEditDetailVideo runs on the main thread. Once the player is prepared, checkCanvas sizes the
 * text container to the project's aspect ratio and redraws the texts.
 */
package com.bravevel.video.view.detail_blank

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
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
import android.widget.Toast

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
import com.bravevel.video.view.detail_blank.edit_duration.EditDurationFragment
import com.bravevel.video.view.detail_video.DetailVideoViewModel
import com.bravevel.video.view.detail_video.insert_text.AddTextFragment
import com.bravevel.video.view.gallery.GalleryActivity

import java.io.File

import kotlin.math.min
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetailBlankFragment : BaseFragment() {
    /**
     * Scoped to the host activity through activityViewModels, so values set by other fragments in
     * the same activity are seen here.
     */
    private val viewModel: DetailVideoViewModel by activityViewModels()

    /**
     * Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed. The
     * first two ignore null values.
     */
    private fun initViewModel() {
        viewModel.videoEdit.observe(viewLifecycleOwner, Observer {
            it?.let {
                // The control is looked up on every emission. If the layout has no such control,
                // the video is not bound.
                val csControl = requireView().findViewById<ControlPlayMediaCustom>(R.id.csControlDetailBlank)
                if (csControl != null) {
                    val videoView = requireView().findViewById<BravevelVideoView>(R.id.videoViewBlank)
                    csControl.setVideoView(videoView,it)
                }
            }
        })
        viewModel.imagePathAddToBlank.observe(viewLifecycleOwner, Observer {
            it?.let{
                handleAddImage(it)
            }
        })
        // Null or empty messages are ignored. Otherwise the progress indicator is hidden before
        // the toast, so a failed save does not leave it showing.
        viewModel.errorProcess.observe(viewLifecycleOwner , Observer {
            if(!it.isNullOrEmpty()){
                context?.let {context ->
                    hideProgress(activity as BaseActivity)
                    Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Copies the picked image through rotateImage and sizes a view to 60% of the container height,
     * keeping the source aspect ratio. It places the view at the top-left, attaches touch handling
     * and registers an OverlayImage. The stored size is the unscaled view size; the save handler
     * overwrites position and size later.
     */
    private fun handleAddImage(imgPath : String){
        val imageAdd = ImageView(context)
        // The id is the current time in milliseconds truncated to Int, so it can be negative. The
        // save handler uses it to find this view's OverlayImage.
        imageAdd.id = System.currentTimeMillis().toInt()

        val startX = 0
        val startY = 0

        // Everything below reads the rotated copy, and that copy's path is the one stored in the
        // OverlayImage.
        val rotatePath = rotateImage(imgPath)

        // Read only the image bounds to get its aspect ratio
        val file = File(rotatePath)
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, options)

        val rlContainer = requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail)

        val percentWithHeight = 0.6
        // Example: a container 1000 px tall gives a height of 600; a 1200x800 image has ratio 1.5,
        // so the width is 900.
        val scaledHeight = rlContainer.height.toFloat() * percentWithHeight
        val newHeight = scaledHeight.toInt()
        val imageRatio = options.outWidth.toFloat() / options.outHeight.toFloat()

        val newWidth = (scaledHeight * imageRatio).toInt()

        val params = RelativeLayout.LayoutParams(newWidth,newHeight)
        // These locals are captured by this image's touch listener, so each added image keeps its
        // own gesture state across events.
        var oldDist = 1f
        var d = 0f
        var newRot: Float
        var x: Float
        var y: Float
        // DRAG is set on the first finger down. ZOOM is set when a second finger lands more than 5
        // px from the first. NONE is set when a non-last finger lifts.
        val NONE = 0
        val DRAG = 1
        val ZOOM = 2
        var mode = NONE
        params.leftMargin = 0
        params.topMargin = 0
        imageAdd.layoutParams = params
        imageAdd.setPadding(1, 1, 1, 1)

        imageAdd.setImageDrawable(Drawable.createFromPath(rotatePath))

        imageAdd.adjustViewBounds = true

        // One finger drags the image, two fingers scale it
        imageAdd.setOnTouchListener(object : View.OnTouchListener {
            // dx and dy hold the offset between the finger's raw screen position and the view's
            // margins at touch-down, so the same point stays under the finger. Example: raw x 300
            // with leftMargin 100 gives dx 200; moving to 350 sets leftMargin 150.
            private var dx = 0f
            private var dy = 0f
            private var startwidth = 0
            private var startheight = 0
            private var parms: RelativeLayout.LayoutParams? = null

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                ((v as ImageView).drawable as BitmapDrawable).setAntiAlias(true)

                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_DOWN -> {
                        // The two background resources distinguish the touched state from the
                        // released one.
                        imageAdd.setBackgroundResource(R.drawable.bg_image_add)
                        // This is the view's own LayoutParams object; changing its margins and
                        // reassigning it moves the view.
                        parms = v.layoutParams as RelativeLayout.LayoutParams
                        startwidth = parms!!.width
                        startheight = parms!!.height

                        dx = event.rawX - parms!!.leftMargin
                        dy = event.rawY - parms!!.topMargin
                        mode = DRAG
                    }
                    MotionEvent.ACTION_UP->{
                        imageAdd.setBackgroundResource(R.drawable.bg_image_add_nontouch)
                    }
                    // Fingers 5 px apart or closer leave the mode unchanged, so a near-coincident
                    // second touch keeps dragging.
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        oldDist = spacing(event)
                        if (oldDist > 5f) {
                            mode = ZOOM
                        }
                    }
                    // After this, the remaining finger does not drag until a new ACTION_DOWN sets
                    // DRAG again.
                    MotionEvent.ACTION_POINTER_UP -> mode = NONE
                    MotionEvent.ACTION_MOVE -> if (mode == DRAG) {
                        x = event.rawX
                        y = event.rawY

                        // Raw coordinates and dx share the screen space, so the difference is a
                        // margin whatever the container's offset on screen.
                        parms!!.leftMargin = (x - dx).toInt()
                        parms!!.topMargin = (y - dy).toInt()

                        parms!!.rightMargin = 0
                        parms!!.bottomMargin = 0
                        parms!!.rightMargin = parms!!.leftMargin + 5 * parms!!.width
                        parms!!.bottomMargin = parms!!.topMargin + 10 * parms!!.height
                        v.layoutParams = parms

                        var movableRect = Rect()
                        // The container-relative rect is computed only for the log line below.
                        imageAdd.getDrawingRect(movableRect)

                        rlContainer.offsetDescendantRectToMyCoords(imageAdd,movableRect)
                        Log.d("position","x: ${movableRect.left}  y: ${movableRect.top}")
                    } else if (mode == ZOOM) {
                        // Only exactly two pointers scale and move the view; with three or more
                        // fingers the move event is ignored.
                        if (event.pointerCount == 2) {
                            x = event.rawX
                            y = event.rawY
                            val newDist = spacing(event)
                            // A spacing of 10 px or less skips scaling, but the margin update
                            // below still runs.
                            if (newDist > 10f) {
                                // This scales by the ratio of the current finger spacing to the
                                // spacing at the last applied step, so the steps multiply to the
                                // ratio since pinch start. For example, 200 px growing to 300 px at
                                // scale 1 gives 1.5. The scale never drops to 0.2 or below.
                                newRot = newDist / oldDist * v.getScaleX()
                                if (newRot > 0.2) {
                                    d = newRot
                                    v.setScaleX(newRot)
                                    v.setScaleY(newRot)
                                    oldDist = newDist
                                }
                            }
                            x = event.rawX
                            y = event.rawY

                            // d is the last applied scale, added to both margins. Example: x 350,
                            // dx 200 and d 1.5 give 151.5, truncated to 151.
                            parms!!.leftMargin = (x - dx + d).toInt()
                            parms!!.topMargin = (y - dy + d).toInt()

                            parms!!.rightMargin = 0
                            parms!!.bottomMargin = 0
                            parms!!.rightMargin = parms!!.leftMargin + 5 * parms!!.width
                            parms!!.bottomMargin = parms!!.topMargin + 10 * parms!!.height


                            v.layoutParams = parms

                            Log.d("position","ScaleX = ${imageAdd.scaleX} leftMargin = $x TopMargin = $y  newWidth = ${params.width * v.scaleX} height = ${params.height * v.scaleY}")
                        }
                    }
                }

                // Returning true consumes every event, so this view keeps receiving the rest of
                // the gesture.
                return true
            }
        })
        requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail).addView(imageAdd)
        // If the list LiveData holds null, nothing is registered, and the save loop later skips
        // this view because no id matches.
        viewModel.listImagePathAddToBlank.value?.let {
            it.add(OverlayImage(imageAdd.id,rotatePath,Position(startX.toFloat(),startY.toFloat()),imageWidth = newWidth,imageHeight = newHeight))
        }
    }

    // Distance between the first two pointers
    private fun spacing(event: MotionEvent): Float {
        // The caller runs this only after ACTION_POINTER_DOWN or with two pointers, so index 1
        // exists. Example: 30 px apart horizontally and 40 px vertically gives 50.
        val x = event.getX(0) - event.getX(1)
        val y = (event.getY(0) - event.getY(1)).toDouble()
        return sqrt(x * x + y * y).toFloat()
    }

    /**
     * Creates a temp image file, has Utils.rotate write into it from the source path and its file
     * Uri, and returns the temp path that the caller reads from then on.
     */
    private fun rotateImage(imgPath: String):String {
        val imageInput = File(imgPath)
        val output = OptiUtils.createTempImageFile(requireContext())

        val uri = Uri.fromFile(imageInput)
        Utils.rotate(imgPath, uri, requireContext(),output!!.path)
        return output.path
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are registered before controls are bound; both rely on requireView, so they
        // run here, after the view exists.
        initViewModel()
        initControls()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_detail_image, container, false)
    }


    /**
     * Every lookup uses a safe call, so a view missing from the layout is left unbound instead of
     * failing.
     */
    private fun initControls() {
        requireView().findViewById<LinearLayout>(R.id.llAddText)?.setOnClickListener {
            moveFragmentToAction(AddTextFragment())
        }
        requireView().findViewById<ImageView>(R.id.icClose)?.setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<LinearLayout>(R.id.llEditDuration)?.setOnClickListener {
            // Adds the duration editor into frDetailVideo; the host must be a BaseActivity or the
            // casts throw.
            addFragment(
                activity as BaseActivity,
                (activity as BaseActivity).supportFragmentManager,
                EditDurationFragment(),
                R.id.frDetailVideo
            )
        }
        requireView().findViewById<LinearLayout>(R.id.llImage)?.setOnClickListener {
            val intent = Intent(activity, GalleryActivity::class.java).apply {
                // The extra marks the pick as an insertion into a blank slide. The result arrives
                // with REQUEST_IMAGE.
                putExtra("TYPE_PICK_MEDIA", TypePickMedia.INSERT_TO_SLIDE_BLANK)
            }
            startActivityForResult(intent, REQUEST_IMAGE)
        }


        requireView().findViewById<ImageView>(R.id.imgSave)?.setOnClickListener {
            val videoView = requireView().findViewById<BravevelVideoView>(R.id.videoViewBlank)
            // The on-screen height of the video, compared below with the real frame height.
            val viewHeight = videoView.height
            val retriever = MediaMetadataRetriever()
            // The frame size is the real video resolution that overlays are mapped onto. Without
            // a frame there is nothing to map onto, and the save is refused.
            val bitmap = try {
                retriever.setDataSource(viewModel.videoEdit.value?.filePath)
                retriever.frameAtTime
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } finally {
                // The retriever is released whether reading the frame succeeded or threw.
                retriever.release()
            }
            if (bitmap == null) {
                Toast.makeText(requireContext(), R.string.no_frame, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val width = bitmap.width
            val height = bitmap.height
            Log.d("video :","width: $width height : $height viewHeight :$viewHeight")

            // Ratio between the on-screen video height and the real frame height
            val realDecrease =  viewHeight / height.toFloat()

            ioScope.launch{
                // With no children there is nothing to map, and completion is signalled through
                // postValue, which may be called from any thread.
                if(requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail).childCount > 0){
                    for (i in 0 until requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail).childCount) {
                        val child = requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail).getChildAt(i)
                        // Only ImageView children are mapped, and only those whose id matches an
                        // OverlayImage; the rest are skipped.
                        if (child is ImageView) {
                            val overlayImage  = viewModel.listImagePathAddToBlank.value?.firstOrNull{it.id == child.id  }
                            overlayImage?.let{
                                val position = Position(child.getX(),child.getY())
                                val containerWidth = requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail).width
                                val containerHeight = requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail).height

                                // Visual size after the scale transform. Example: a 900x600 view
                                // at scale 1.5 covers 1350x900.
                                val viewScaleWidth = child.width * child.scaleX
                                val viewScaleHeight = child.height * child.scaleY

                                var parentWithW = if(child.scaleX != 1f) child.getX() / (child.scaleX * 2 )-50  else child.getX()
                                var parentWithH = if(child.scaleY != 1f) child.getY() / (child.scaleY * 2 )-50  else child.getY()

                                // strX and strY hold the adjusted offsets divided by container
                                // width and height as text with a "*W" suffix. Example: at scale
                                // 1, x 200 in a 1000 px container gives "0.2*W".
                                position.strX = "${parentWithW /containerWidth}*W"
                                position.strY = "${parentWithH /containerHeight}*W"

                                val movableRect = Rect()
                                child.getDrawingRect(movableRect)

                                // This offset uses the view's layout position, not its scale
                                // transform, so top and left are the unscaled margins.
                                requireView().findViewById<RelativeLayout>(R.id.rlContainerDetail).offsetDescendantRectToMyCoords(child,movableRect)
                                val topMargin : Int = movableRect.top
                                val leftMargin : Int = movableRect.left

                                var diffWWhenAddImage = 0f
                                var diffHWhenAddImage = 0f

                                if(child.scaleX != 1f){
                                    // Scaling happens around the view's centre, so the visible
                                    // top-left moves by half the size difference. Example: width
                                    // 900 at scale 1.5 gives -225, meaning the visible left sits
                                    // 225 px left of the layout left.
                                    diffWWhenAddImage = (child.width - viewScaleWidth)/2
                                    diffHWhenAddImage = (child.height - viewScaleHeight)/2
                                }

                                // Example: layout left 300 plus -225 gives 75; divided by 0.5 that
                                // is 150 px in the frame.
                                overlayImage.position = Position(((leftMargin + diffWWhenAddImage)/realDecrease),((topMargin + diffHWhenAddImage)/realDecrease))
                                // Example: a scaled width of 1350 divided by 0.5 is stored as
                                // 2700.
                                overlayImage.imageWidth = (viewScaleWidth/realDecrease).toInt()
                                overlayImage.imageHeight  = (viewScaleHeight/realDecrease).toInt()
                            }

                        }
                    }
                    // Progress and the save start on the main thread whatever dispatcher ioScope
                    // uses.
                    withContext(Dispatchers.Main){
                        // If the fragment has been detached, context is null and the save is
                        // skipped.
                        context?.let {context ->
                            showProgress(activity as BaseActivity)
                            viewModel.saveEditDetailVideo(context)
                        }
                    }
                } else {
                    viewModel.onDone.postValue(true)
                }
            }
        }
        // On completion the control shows the play icon and playback rewinds to 0, so the next
        // play starts from the beginning.
        requireView().findViewById<BravevelVideoView>(R.id.videoViewBlank)?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener{
            override fun onCompletion(mediaPlayer: MediaPlayer) {
                requireView().findViewById<ControlPlayMediaCustom>(R.id.csControlDetailBlank)?.setIconPlay(true)
                mediaPlayer.seekTo(0)
            }
        })
        // Every prepare rewinds and sizes the canvas again; videoEdit must be non-null by this
        // point, or the assertion throws.
        requireView().findViewById<BravevelVideoView>(R.id.videoViewBlank)?.setOnPreparedListener(object : MediaPlayer.OnPreparedListener{
            override fun onPrepared(mp: MediaPlayer?) {
                mp?.let{
                    it.seekTo(0)
                    this@DetailBlankFragment.checkCanvas(viewModel.videoEdit.value!!.setting)
                }
            }
        })
    }

    private val REQUEST_IMAGE = Constant.REQUEST_ADD_MORE_IMAGE_TO_BLANK


    /**
     * Adds the given fragment into frDetailVideo over this one; the host must be a BaseActivity.
     */
    private fun moveFragmentToAction(fragment: BaseFragment) {
        addFragment(
            activity as BaseActivity,
            (activity as BaseActivity).supportFragmentManager,
            fragment,
            R.id.frDetailVideo
        )
    }

    override fun onPause() {
        super.onPause()
        // Forwarding the pause to the control stops playback when the fragment leaves the
        // foreground.
        requireView().findViewById<ControlPlayMediaCustom>(R.id.csControlDetailBlank)?.onVideoPause()
    }

    /**
     * Places each text at fractions of the container size. Example: a left of 0.25 in an 800 px
     * container gives a 200 px margin. id, typeFace and position must be non-null or a
     * NullPointerException is thrown, and Color.parseColor throws on an unrecognised colour
     * string.
     */
    private fun drawText(listChild : ArrayList<DecorationText>){
        listChild.forEach { text ->
            context?.let{ context ->
                val txtText = TextView(context)
                txtText.id = text.id!!
                // The Kotlin property calls setTextSize(float), which takes the value in sp.
                txtText.textSize = (text.textSize)
                txtText.setTextColor(Color.parseColor(text.colorCode))

                val containerWidth = requireView().findViewById<FrameLayout>(R.id.rlContainer)?.width ?: 0
                val containerHeight = requireView().findViewById<FrameLayout>(R.id.rlContainer)?.height ?: 0

                val layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.leftMargin = (containerWidth * (text.position?.left ?: throw NullPointerException())).toInt()
                layoutParams.topMargin = (containerHeight * (text.position?.top ?: throw NullPointerException())).toInt()
                txtText.layoutParams = layoutParams
                txtText.text = text.text
                txtText.setTypeface(txtText.typeface, text.typeFace!!)
                requireView().findViewById<FrameLayout>(R.id.rlContainer).addView(txtText)
            }
        }
    }

    /**
     * Collects the TextViews first and removes them afterwards; removing inside the index loop
     * would shift later children down and skip some.
     */
    private fun removeTextView(){
        val frContainer = requireView().findViewById<FrameLayout>(R.id.rlContainer)
        if(frContainer != null){
            val listChild = ArrayList<TextView>()
            for (i in 0 until frContainer.childCount) {
                if(requireView().findViewById<FrameLayout>(R.id.rlContainer).getChildAt(i) is TextView){
                    listChild.add(requireView().findViewById<FrameLayout>(R.id.rlContainer).getChildAt(i) as TextView)
                }
            }
            listChild.forEach {
                requireView().findViewById<FrameLayout>(R.id.rlContainer)?.removeView(it)
            }
        }
    }

    /**
     * Fits the largest box of the project's aspect ratio inside frPlayerContainer and centres it.
     * Example: in 1080x1920, 4:3 gives 1080x810 because 810 fits the height. In 1920x1080, 4:3
     * gives 1440x1080 because 1440 does not fit the height. Integer division truncates.
     */
    private fun checkCanvas(setting : SettingProject){
        val width = requireView().findViewById<FrameLayout>(R.id.frPlayerContainer)?.width ?: 0
        val height = requireView().findViewById<FrameLayout>(R.id.frPlayerContainer)?.height ?: 0

        var params: FrameLayout.LayoutParams
        when (setting.canvas) {
            CanvasVideo.C11 -> {
                val min = min(width, height)
                params = FrameLayout.LayoutParams(min, min)
            }

            CanvasVideo.C43 -> {
                if ((width * 3 / 4) <= height) params = FrameLayout.LayoutParams(width, (width * 3 / 4))
                else params = FrameLayout.LayoutParams((height * 4 / 3), height)
            }

            CanvasVideo.C45 -> {
                if ((width * 5 / 4) <= height) params = FrameLayout.LayoutParams(width, (width * 5 / 4))
                else params = FrameLayout.LayoutParams((height * 4) / 5, height)
            }

            else -> {
                if ((width * 9 / 16) <= height) params = FrameLayout.LayoutParams(width, (width * 9 / 16))
                else params = FrameLayout.LayoutParams((height * 16) / 9, height)
            }

        }
        params.gravity =
            Gravity.CENTER
        // Only the text container rlContainer is resized here; the images live in
        // rlContainerDetail.
        requireView().findViewById<FrameLayout>(R.id.rlContainer)?.layoutParams = params

        // Redraw the texts once the container has been laid out with its new size
        Handler().postDelayed({
            // The screen may be gone by now.
            if (view == null) return@postDelayed
            // Old texts are removed before drawing, so repeated prepares do not stack duplicate
            // TextViews.
            removeTextView()
            // videoEdit must still be non-null when the delayed task runs.
            this.viewModel.videoEdit.value!!.listText?.let{
                drawText(it)
            }
        },500)

    }
}
