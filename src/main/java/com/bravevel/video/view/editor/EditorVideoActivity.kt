/*
 * Hosts the video editor: it reads a ProjectVideo from the launching intent, prepares it, stores
 * it in the view model and then shows MainEditorFragment. The activity and its fragments share
 * state through the view model's LiveData fields. Results from child screens are applied to the
 * project in the view model. The project is saved or deleted when updateDB emits true and when the
 * user backs out of the main editor.
 */
package com.bravevel.video.view.editor

import android.content.Intent
import android.os.Bundle

import androidx.activity.viewModels
import androidx.lifecycle.Observer

import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.model.Audio
import com.bravevel.video.model.Gallery
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.utils.Constant
import com.bravevel.video.view.upload.UploadFragment

import java.io.File

import kotlinx.coroutines.launch

class EditorVideoActivity : BaseActivity() {

    /**
     * Holds the project being edited and the LiveData signals that this activity both reads and
     * writes.
     */
    private val viewModel by viewModels<EditorViewModel>()

    private var projectVideo: ProjectVideo? = null

    companion object {
        const val PROJECT_VIDEO = "PROJECT_VIDEO"

        /**
         * The project is sent as a Serializable extra under PROJECT_VIDEO, which is the key
         * initData reads back.
         */
        fun start(activity: BaseActivity, projectVideo: ProjectVideo) {
            val intent = Intent(activity, EditorVideoActivity::class.java)
            intent.putExtra(PROJECT_VIDEO, projectVideo)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edittor_video)
        initData()
        // initData runs before the fragment is added, so the project is already in the view model
        // when the fragment appears.
        addFragmentNoAnim(
            manager = supportFragmentManager,
            fragment = MainEditorFragment(),
            frameId = R.id.frEditor
        )
    }

    private fun initData() {
        // Without this extra, the view model's project stays unset, but the save observer below is
        // still registered.
        if (intent != null && intent.getSerializableExtra(PROJECT_VIDEO) != null) {
            projectVideo = intent.getSerializableExtra(PROJECT_VIDEO) as ProjectVideo
            // The mark list is created only when the project has galleries.
            if (projectVideo?.galleries.isNullOrEmpty().not()) {
                if (projectVideo?.mark.isNullOrEmpty()) {
                    projectVideo?.mark = arrayListOf()
                }
            }
            // A gallery whose file is no longer on disk is flagged as deleted instead of being
            // removed from the list.
            projectVideo?.galleries?.forEach { gallery ->
                gallery.isDeleted = File(gallery.filePath).exists().not()
            }
            viewModel.projectVideo.value = projectVideo
        }
        viewModel.updateDB.observe(this, Observer {
            // Only a true value triggers a save; null or false is ignored.
            if (it != null && it) {
                updateDB()
            }
        })
    }

    private fun updateDB() {
        // If no galleries are left, the project is deleted rather than updated.
        if (viewModel.projectVideo.value?.galleries.isNullOrEmpty()) {
            viewModel.deleteProject()
        } else {
            viewModel.updateProject()
        }
    }

    override fun onBackPressed() {
        // When not in full screen, the first back press only sets setUpFullScreen and does not
        // leave the screen.
        if (viewModel.isFullScreen.not()) {
            viewModel.setUpFullScreen.value = true
        } else if (supportFragmentManager.findFragmentById(R.id.frEditor) is MainEditorFragment) {
            updateDB()
            finish()
        } else if (supportFragmentManager.findFragmentById(R.id.frEditor) is UploadFragment) {
            viewModel.reInitPlayExo.value = true
            supportFragmentManager.popBackStack()
        } else super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no data intent, such as a cancelled screen, is ignored.
        if (data == null) return

        // This branch checks resultCode, not requestCode, so each child screen must pass one of
        // these constants as its result code.
        when (resultCode) {
            Constant.REQUEST_CODE_ADD_MORE_GALLERY -> {
                val listAddMore = data.getSerializableExtra("LIST_ADD_MORE") as ArrayList<Gallery>
                if (!listAddMore.isNullOrEmpty()) {
                    viewModel.listGalleryAddMore.value = listAddMore
                }
            }

            Constant.REQUEST_EDIT_VIDEO_DETAIL -> {
                // The list is copied, the entry with the same id is replaced, and postValue
                // publishes the result from inside the coroutine. If no id matches, nothing
                // changes.
                ioScope.launch {
                    val listGallery = arrayListOf<Gallery>()
                    listGallery.addAll(viewModel.projectVideo.value!!.galleries)
                    val galleryUpdate = data.getSerializableExtra("GALLERY") as Gallery
                    listGallery.firstOrNull { it.id == galleryUpdate.id }?.let {
                        listGallery[listGallery.indexOf(it)] = galleryUpdate
                        viewModel.projectVideo.value!!.galleries = listGallery
                        // The canvas is copied to every clip before posting, so observers see a
                        // single consistent canvas.
                        checkCanvasChanged(galleryUpdate)
                        viewModel.projectVideo.postValue(viewModel.projectVideo.value!!)
                    }
                }
            }

            Constant.REQUEST_ADD_AUDIO -> {
                val gallery = data.getSerializableExtra("GALLERY") as Gallery
                if (viewModel.projectVideo.value?.audioList.isNullOrEmpty()) {
                    viewModel.projectVideo.value?.audioList = arrayListOf()
                }
                // Only one audio is kept per type: an existing entry of the picked type is
                // removed, so picking again replaces it.
                viewModel.projectVideo.value?.audioList?.firstOrNull { it.type == viewModel.audioPick }?.run {
                    viewModel.projectVideo.value?.audioList?.remove(this)
                }
                viewModel.projectVideo.value?.audioList?.add(
                    Audio(
                        viewModel.audioStartTime,
                        gallery.filePath,
                        viewModel.audioPick
                    )
                )
                // Observers learn which audio type changed before the whole project is posted
                // again.
                viewModel.audioChangeData.value = viewModel.audioPick
                viewModel.projectVideo.postValue(viewModel.projectVideo.value)
            }

            Constant.REQUEST_EDT_SETTING_PROJECT -> {
                // The project returned by the settings screen replaces the edited one entirely.
                viewModel.projectVideo.value = data.getSerializableExtra(PROJECT_VIDEO) as ProjectVideo
            }

            Constant.REQUEST_SPLIT_VIDEO -> {
                val galleries = data.getSerializableExtra("GALLERY_LIST_SPLIT") as ArrayList<Gallery>
                if (!galleries.isNullOrEmpty()) {
                    viewModel.listGalleryAddSplit.value = galleries
                }
            }
        }
    }

    /**
     * Every gallery and the project take this gallery's canvas, so all clips share one canvas.
     */
    private fun checkCanvasChanged(galleryCurrent: Gallery) {
        viewModel.projectVideo.value!!.setting.canvas = galleryCurrent.setting.canvas
        viewModel.projectVideo.value!!.galleries.forEach {
            it.setting.canvas = galleryCurrent.setting.canvas
        }
    }
}
