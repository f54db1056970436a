/*
 * Runs the detail editor for one gallery item. It takes the Gallery passed by start, stores it in
 * the shared DetailVideoViewModel, and shows the blank editor or the video editor based on the
 * item's type. The fragments report back through the view model: onDone returns the edited gallery
 * to the caller and closes the screen, and onCancel acts as a back press. Image paths picked on
 * other screens arrive in onActivityResult and are written to view model fields.
 */
package com.bravevel.video.view.detail_video

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.GalleryType
import com.bravevel.video.utils.Constant
import com.bravevel.video.view.detail_blank.DetailBlankFragment
import java.io.Serializable

class DetailVideoActivity : BaseActivity() {
    private val viewModel by viewModels<DetailVideoViewModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_video)
        initViewModel()
        // On recreation the fragment manager brings the screen back, and the view model keeps the
        // gallery being edited.
        if (savedInstanceState == null) getData()
    }

    private fun getData() {
        // With no GALLERY extra, no fragment is added and the container stays empty.
        if (intent != null && intent.getSerializableExtra("GALLERY") != null) {
            val gallery = intent.getSerializableExtra("GALLERY") as Gallery
            viewModel.videoEdit.value = gallery
            // Only BLANK items get DetailBlankFragment; every other type opens
            // DetailVideoFragment.
            if (gallery.type == GalleryType.BLANK) {
                addFragmentNoAnim(supportFragmentManager, DetailBlankFragment(), R.id.frDetailVideo)
            } else {
                addFragmentNoAnim(supportFragmentManager, DetailVideoFragment(), R.id.frDetailVideo)
            }
        }
    }

    private fun initViewModel() {
        viewModel.onDone.observe(this, {
            // onDone may hold null or false, so only an explicit true returns the result.
            if (it != null && it) {
                hideDialog()
                val intent = Intent()
                intent.putExtra("GALLERY", viewModel.videoEdit.value!! as Serializable)
                // The result code reuses the request code from start, so the caller can match it
                // either way.
                setResult(Constant.REQUEST_EDIT_VIDEO_DETAIL, intent)
                finish()
            }
        })
        viewModel.onCancel.observe(this, {
            onBackPressed()
        })
    }

    override fun onBackPressed() {
        // When either editor fragment fills the container, back closes the screen with no result;
        // otherwise the default back handling runs.
        if (supportFragmentManager.findFragmentById(R.id.frDetailVideo) is DetailVideoFragment || supportFragmentManager.findFragmentById(
                R.id.frDetailVideo
            ) is DetailBlankFragment
        ) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 125: image picked for a blank item, 129: image picked for a video item
        when (resultCode) {
            Constant.REQUEST_ADD_MORE_IMAGE_TO_BLANK -> {
                val gallery: Gallery = data?.getSerializableExtra("GALLERY") as Gallery
                viewModel.imagePathAddToBlank.value = gallery.filePath
            }
            Constant.REQUEST_ADD_MORE_IMAGE_TO_VIDEO -> {
                val gallery: Gallery = data?.getSerializableExtra("GALLERY") as Gallery
                viewModel.imagePathAddToVideo.value = gallery.filePath
            }
        }
    }

    companion object {
        fun start(activity: BaseActivity, gallery: Gallery) {
            val intent = Intent(activity, DetailVideoActivity::class.java)
            intent.putExtra("GALLERY", gallery as Serializable)
            activity.startActivityForResult(intent, Constant.REQUEST_EDIT_VIDEO_DETAIL)
        }
    }
}
