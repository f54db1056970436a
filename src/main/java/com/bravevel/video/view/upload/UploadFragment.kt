/*
 * Offers three ways into the upload path. The folder row opens the root folder chooser, and the
 * two group rows set forderVideoB and start the subject folders from an empty linkDirectory. Every
 * next screen is added into R.id.frEditor of the hosting activity.
 */
package com.bravevel.video.view.upload

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.activityViewModels
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.view.editor.EditorViewModel

/**
 * The first upload screen: the server's folders, or the subject folders of group A or group B
 * (group B adds the user's name to the path).
 */
class UploadFragment : BaseFragment() {
    private val viewModel: EditorViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_upload, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The hosting activity must be a BaseActivity, or this cast throws.
        val baseActivity = activity as BaseActivity
        view.findViewById<LinearLayout>(R.id.llFolder).setOnClickListener {
            addFragment2(baseActivity, baseActivity.supportFragmentManager, ChooseDirFragment.newInstance(isRoot = true), R.id.frEditor)
        }
        view.findViewById<LinearLayout>(R.id.llGroupA).setOnClickListener { openSubjects(false) }
        view.findViewById<LinearLayout>(R.id.llGroupB).setOnClickListener { openSubjects(true) }
        view.findViewById<ImageView>(R.id.icClose).setOnClickListener { baseActivity.onBackPressed() }
    }

    private fun openSubjects(groupB: Boolean) {
        val baseActivity = activity as BaseActivity
        viewModel.forderVideoB = groupB
        // Clearing here makes each group start from an empty path, whatever an earlier visit left
        // in it.
        viewModel.linkDirectory.clear()
        addFragment2(baseActivity, baseActivity.supportFragmentManager, UploadObjectFragment(), R.id.frEditor)
    }
}
