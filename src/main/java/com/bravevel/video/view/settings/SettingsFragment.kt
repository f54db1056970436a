/*
 * Shows the current video settings of a project and lets the user open a detail screen for each
 * one. Five LiveData values in the activity-scoped SettingsViewModel drive the labels, and each
 * observer maps its enum to an index into a string array resource. Tapping a row adds a
 * DetailSettingsFragment for that setting type into the R.id.frSettings container. Tapping done
 * copies the five values into the project's setting, then, depending on the type argument, either
 * opens the editor or returns the project to the calling activity.
 */
package com.bravevel.video.view.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.model.CanvasVideo
import com.bravevel.video.model.FrameRateVideo
import com.bravevel.video.model.OutputVideo
import com.bravevel.video.model.QualityVideo
import com.bravevel.video.model.TransactionVideo
import com.bravevel.video.utils.Constant
import com.bravevel.video.view.editor.EditorVideoActivity
import java.io.Serializable

class SettingsFragment : BaseFragment() {

    /**
     * Scoped to the host activity, so every fragment of that activity that asks for
     * SettingsViewModel this way shares this instance and its values.
     */
    private val viewModel: SettingsViewModel by activityViewModels()
    /**
     * Mode read from the arguments: 0 opens the editor on done, and any other value sends the
     * project back as an activity result.
     */
    private var type: Int = 0

    companion object {
        var TYPE_SETTING = "TYPE_SETTING"

        /**
         * Stores the mode in the arguments bundle rather than in a constructor, so the framework
         * restores it when it recreates the fragment.
         */
        fun newInstance(type: Int): SettingsFragment {
            val fargment = SettingsFragment()
            val bundle = Bundle()
            bundle.putInt(TYPE_SETTING, type)
            fargment.arguments = bundle
            return fargment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViewModel and initControls call requireView, so they belong here, after onCreateView
        // has returned a view.
        initData()
        initViewModel()
        initControls()
    }

    private fun initData() {
        arguments?.let {
            // Falls back to 0, the editor mode, when the key is absent.
            type = it.getInt(TYPE_SETTING, 0)
        }
    }

    private fun initViewModel() {
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so
        // requireView in the callback always has a view to return.
        viewModel.sizeValue.observe(viewLifecycleOwner, Observer {
            it?.let { size ->
                context?.let { context ->
                    val index = when (size) {
                        // The index picks the label from R.array.sizes: HD gives 2, the third
                        // entry, and any quality not listed here gives 3, so the array needs at
                        // least four entries.
                        QualityVideo.MEDIUM -> 0
                        QualityVideo.LARGE -> 1
                        QualityVideo.HD -> 2
                        else -> 3
                    }
                    requireView().findViewById<TextView>(R.id.tvSizeValue)?.let {
                        it.text = context.resources.getStringArray(R.array.sizes)[index]
                    }
                }
            }
        })
        viewModel.canvasValue.observe(viewLifecycleOwner, Observer {
            it?.let { canvas ->
                context?.let { context ->
                    val index = when (canvas) {
                        // Same mapping for R.array.canvas: C169 gives 2, and any canvas not listed
                        // gives 3.
                        CanvasVideo.C43 -> 0
                        CanvasVideo.C11 -> 1
                        CanvasVideo.C169 -> 2
                        else -> 3
                    }
                    requireView().findViewById<TextView>(R.id.tvCanvasValue)?.let {
                        it.text = context.resources.getStringArray(R.array.canvas)[index]
                    }
                }
            }
        })
        viewModel.frameRateValue.observe(viewLifecycleOwner, Observer {
            it?.let { frame ->
                context?.let { context ->
                    val index = when (frame) {
                        // Only FR30 gets 0; every other frame rate shares label 1 of
                        // R.array.frame_rate.
                        FrameRateVideo.FR30 -> 0
                        else -> 1
                    }
                    requireView().findViewById<TextView>(R.id.tvFrameValue)?.let {
                        it.text = context.resources.getStringArray(R.array.frame_rate)[index]
                    }
                }
            }
        })
        viewModel.outputFormatValue.observe(viewLifecycleOwner, Observer {
            it?.let { format ->
                context?.let { context ->
                    val index = when (format) {
                        // MP4 is 0 and any other format is 1, so R.array.output_format needs two
                        // entries.
                        OutputVideo.MP4 -> 0
                        else -> 1
                    }
                    requireView().findViewById<TextView>(R.id.tvFormatValue)?.let {
                        it.text = context.resources.getStringArray(R.array.output_format)[index]
                    }
                }
            }
        })
        viewModel.outputTransactionValue.observe(viewLifecycleOwner, Observer {
            it?.let { transaction ->
                context?.let { context ->
                    val index = when (transaction) {
                        // T1 to T3 map to 0 to 2, and anything else maps to 3 in
                        // R.array.transaction.
                        TransactionVideo.T1 -> 0
                        TransactionVideo.T2 -> 1
                        TransactionVideo.T3 -> 2
                        else -> 3
                    }
                    requireView().findViewById<TextView>(R.id.tvTransaction)?.let {
                        it.text = context.resources.getStringArray(R.array.transaction)[index]
                    }
                }
            }
        })
    }

    private fun initControls() {
        // The host must be a BaseActivity, since the cast throws otherwise; its fragment manager
        // is used for every detail screen added below.
        val baseActivity = activity as BaseActivity
        requireView().findViewById<ConstraintLayout>(R.id.csSize)?.apply {
            setOnClickListener {
                // The rows differ only in the SettingsType passed; each adds its detail fragment
                // into the frSettings container through addFragment.
                addFragment(baseActivity, baseActivity.supportFragmentManager, DetailSettingsFragment.newInstance(SettingsType.SIZE), R.id.frSettings)
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.csCanvas)?.apply {
            setOnClickListener {
                addFragment(baseActivity, baseActivity.supportFragmentManager, DetailSettingsFragment.newInstance(SettingsType.CANVAS), R.id.frSettings)
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.csFormat)?.apply {
            setOnClickListener {
                addFragment(baseActivity, baseActivity.supportFragmentManager, DetailSettingsFragment.newInstance(SettingsType.OUTPUT_FORMAT), R.id.frSettings)
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.csFrame)?.apply {
            setOnClickListener {
                addFragment(baseActivity, baseActivity.supportFragmentManager, DetailSettingsFragment.newInstance(SettingsType.FRAME_RATE), R.id.frSettings)
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.csTransaction)?.apply {
            setOnClickListener {
                addFragment(baseActivity, baseActivity.supportFragmentManager, DetailSettingsFragment.newInstance(SettingsType.TRANSACTION), R.id.frSettings)
            }
        }
        requireView().findViewById<ImageView>(R.id.icDone)?.apply {
            setOnClickListener {
                // With no project loaded the tap does nothing; the five values are
                // force-unwrapped, so each must have been set before done is pressed.
                viewModel.projectVideo.value?.let { projectVideo ->
                    with(projectVideo.setting) {
                        size = viewModel.sizeValue.value!!
                        canvas = viewModel.canvasValue.value!!
                        format = viewModel.outputFormatValue.value!!
                        framerate = viewModel.frameRateValue.value!!
                        transaction = viewModel.outputTransactionValue.value!!
                    }
                    // Every gallery item is assigned the project's setting, so the galleries
                    // follow the choices just made.
                    projectVideo.galleries.forEach {
                        it.setting = projectVideo.setting
                    }
                    when (type) {
                        0 -> {
                            EditorVideoActivity.start(baseActivity, projectVideo)
                            // tell the previous screens to close themselves
                            baseActivity.sendBroadcast(Intent("com.bravevel.closeactivity"))
                            baseActivity.finish()
                        }
                        else -> {
                            val itIntent = Intent().apply {
                                // The cast throws unless ProjectVideo is Serializable; the project
                                // travels back under the PROJECT_VIDEO key.
                                putExtra("PROJECT_VIDEO", projectVideo as Serializable)
                            }
                            baseActivity.setResult(Constant.REQUEST_EDT_SETTING_PROJECT, itIntent)
                            baseActivity.finish()
                        }
                    }
                }
            }
        }
    }
}
