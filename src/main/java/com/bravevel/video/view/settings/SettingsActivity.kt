/*
 * Opens the project settings screen. A caller passes a serialized ProjectVideo and a type through
 * start. onCreate copies the video's setting values into the activity's SettingsViewModel, then
 * adds a SettingsFragment built from that type into frSettings.
 */
package com.bravevel.video.view.settings

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.model.ProjectVideo
import com.bravevel.video.utils.Constant

class SettingsActivity : BaseActivity() {

    private val viewModel: SettingsViewModel by viewModels()
    private var projectVideo: ProjectVideo? = null
    private var type: Int = 0

    companion object {
        private const val PROJECT_VIDEO = "PROJECT_VIDEO"
        private const val TYPE = "TYPE"

        /**
         * Type 0 starts the screen plainly; any other value uses startActivityForResult with
         * REQUEST_EDT_SETTING_PROJECT.
         */
        fun start(activity: BaseActivity, projectVideo: ProjectVideo, type: Int) {
            val intent = Intent(activity, SettingsActivity::class.java)
            intent.putExtra(PROJECT_VIDEO, projectVideo)
            intent.putExtra(TYPE, type)
            (
                if (type == 0) {
                    activity.startActivity(intent)
                } else {
                    activity.startActivityForResult(intent, Constant.REQUEST_EDT_SETTING_PROJECT)
                }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Must run before the fragment is created, because it sets type, which newInstance reads
        // below.
        initData()
        // On recreation the fragment manager brings back the fragments that were shown.
        if (savedInstanceState == null) addFragmentNoAnim(
            supportFragmentManager,
            SettingsFragment.newInstance(type),
            R.id.frSettings
        )
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.frSettings)
        // If frSettings holds the SettingsFragment, back closes the activity; any other fragment
        // gets the default back handling.
        if ((fragment is SettingsFragment)) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    private fun initData() {
        if (intent != null) {
            // Without this extra, the view model values stay unset and only type is read.
            if (intent.getSerializableExtra(PROJECT_VIDEO) != null) {
                projectVideo = intent.getSerializableExtra(PROJECT_VIDEO) as ProjectVideo
                viewModel.projectVideo.value = projectVideo
                // Each value becomes null when the project has no setting.
                viewModel.canvasValue.value = projectVideo?.setting?.canvas
                viewModel.sizeValue.value = projectVideo?.setting?.size
                viewModel.frameRateValue.value = projectVideo?.setting?.framerate
                viewModel.outputFormatValue.value = projectVideo?.setting?.format
                viewModel.outputTransactionValue.value = projectVideo?.setting?.transaction
            }
            // A missing TYPE extra gives 0.
            type = intent.getIntExtra(TYPE, 0)
        }
    }
}
