/*
 * Offers five subject rows. Each row writes its subject string resource into the shared
 * linkDirectory path in EditorViewModel, then opens the next screen on top in the frEditor
 * container. The shared forderVideoB flag picks that screen: UploadEmailFragment when set,
 * otherwise UploadForderDateFragment. mCurrent records whether this screen has added a segment,
 * which lets later taps and the close button replace or remove exactly that entry.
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

class UploadObjectFragment : BaseFragment() {

    private val viewModel: EditorViewModel by activityViewModels()
    private var mCurrent = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_upload_video_object, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
    }

    private fun initControls() {
        // All five rows follow the same steps and differ only in the string resource used as the
        // segment.
        requireView().findViewById<LinearLayout>(R.id.llMath).setOnClickListener {
            checkLink(getString(R.string.id_math))
            // forderVideoB is read at tap time, so whatever value another screen left in the view
            // model decides the branch.
            if (viewModel.forderVideoB) {
                moveFragmentToAction(UploadEmailFragment())
            } else {
                moveFragmentToAction(UploadForderDateFragment())
            }

        }
        requireView().findViewById<LinearLayout>(R.id.llEnglish).setOnClickListener {
            checkLink(getString(R.string.id_english))
            if (viewModel.forderVideoB) {
                moveFragmentToAction(UploadEmailFragment())
            } else {
                moveFragmentToAction(UploadForderDateFragment())
            }
        }
        requireView().findViewById<LinearLayout>(R.id.llScience).setOnClickListener {
            checkLink(getString(R.string.id_science))
            if (viewModel.forderVideoB) {
                moveFragmentToAction(UploadEmailFragment())
            } else {
                moveFragmentToAction(UploadForderDateFragment())
            }
        }
        requireView().findViewById<LinearLayout>(R.id.llSociety).setOnClickListener {
            checkLink(getString(R.string.id_society))
            if (viewModel.forderVideoB) {
                moveFragmentToAction(UploadEmailFragment())
            } else {
                moveFragmentToAction(UploadForderDateFragment())
            }
        }
        requireView().findViewById<LinearLayout>(R.id.llLanguage).setOnClickListener {
            checkLink(getString(R.string.id_language))
            if (viewModel.forderVideoB) {
                moveFragmentToAction(UploadEmailFragment())
            } else {
                moveFragmentToAction(UploadForderDateFragment())
            }
        }
        requireView().findViewById<ImageView>(R.id.icClose).setOnClickListener {
            // Removes this screen's segment only if a row was tapped, then resets forderVideoB to
            // false before returning.
            if (mCurrent != 0) viewModel.linkDirectory.removeAt(viewModel.linkDirectory.size -1)
            viewModel.forderVideoB = false
            activity?.onBackPressed()
        }
    }

    private fun moveFragmentToAction(fragment: BaseFragment) {
        // The host must be a BaseActivity or this cast throws; the new screen is added through
        // addFragment2 into the frEditor container.
        val myActivity = activity as BaseActivity
        myActivity.addFragment2(myActivity.supportFragmentManager, fragment, R.id.frEditor)
    }

    /**
     * Because later taps replace the last entry instead of appending, coming back here and picking
     * another subject swaps the segment; for example, a path holding only the math segment ends up
     * holding only the English one after a tap on English.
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
