/*
 * Shows the name part of the stored user account and, on tap, records it as the next segment of
 * the shared linkDirectory path in EditorViewModel, then opens UploadForderDateFragment on top.
 * mCurrent tracks whether this screen has already put a segment into linkDirectory. The close
 * button removes that segment before going back, so the list keeps at most one entry from this
 * screen.
 */
package com.bravevel.video.view.upload

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.activityViewModels

import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.utils.SharePreferenceUtils
import com.bravevel.video.view.editor.EditorViewModel

class UploadEmailFragment : BaseFragment() {

    private val viewModel: EditorViewModel by activityViewModels()
    private var email: String? = null
    private var mCurrent = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_upload_group_b_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listeners read email only when tapped, so wiring them before email is set below is
        // fine.
        initControls()

        val modEmail = SharePreferenceUtils.getInstanse().getString("user")

        // Only the part of the stored account before the '@' is shown
        email = modEmail
        val i = modEmail!!.indexOf("@")
        email = email!!.substring(0, i)

        requireView().findViewById<TextView>(R.id.tvEmail).text = email
    }

    private fun initControls() {
        requireView().findViewById<LinearLayout>(R.id.llEmail).setOnClickListener {
            checkLink(email.toString())
            mCurrent = 1
            moveFragmentToAction(UploadForderDateFragment())

        }


        requireView().findViewById<ImageView>(R.id.icClose).setOnClickListener {
            // Drops the last entry only if this screen added one, so closing without a tap leaves
            // earlier segments intact.
            if (mCurrent != 0) viewModel.linkDirectory.removeAt(viewModel.linkDirectory.size - 1)
            activity?.onBackPressed()
        }

    }

    private fun moveFragmentToAction(fragment: BaseFragment) {
        val myActivity = activity as BaseActivity
        myActivity.addFragment2(myActivity.supportFragmentManager, fragment, R.id.frEditor)
    }

    /**
     * Appends on the first call and replaces the last entry afterwards; with ["math"], a first
     * call with "ana" gives ["math", "ana"], and a later call with "bob" gives ["math", "bob"].
     */
    private fun checkLink(segment: String) {
        if (mCurrent == 0) {
            viewModel.linkDirectory.add(segment)
            mCurrent = 1
        } else {
            viewModel.linkDirectory.removeAt(viewModel.linkDirectory.size - 1)
            viewModel.linkDirectory.add(segment)
        }
    }


}
