/*
 * Lists today and the six days before as yyyy-MM-dd folders. Tapping one appends it to the shared
 * linkDirectory and opens the memo dialog, whose answer sets the directory and the video name and
 * starts the upload. mCurrent records whether this screen has added its part, so a second date, or
 * leaving by close, removes that part first. The upload's progress comes back through
 * processUpload, and success finishes the activity.
 */
package com.bravevel.video.view.upload

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.ffmpeg.OptiUtils
import com.bravevel.video.model.Status
import com.bravevel.video.utils.DialogUtils
import com.bravevel.video.view.editor.EditorViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The last step of the subject folders: a date folder, today or one of the six days before, ends
 * the path in linkDirectory; the memo dialog then uploads the project there.
 */
class UploadForderDateFragment : BaseFragment() {
    private val viewModel: EditorViewModel by activityViewModels()
    private var mCurrent = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_upload_date, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Locale.US keeps the digits ASCII whatever the device language.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Day 0 is now and day 6 is six days back, so the list runs newest first.
        val dates = (0L until 7L).map { day ->
            DateModel().apply { date = format.format(Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(day))) }
        }
        view.findViewById<RecyclerView>(R.id.rcvDate).adapter = DateAdapter(dates) { item ->
            checkLink(item.date!!)
            // The dialog gets the whole path built so far, ending in this date.
            DialogUtils.showDialogBTN(context, viewModel.linkDirectory) { path, memo ->
                viewModel.directoty = path
                OptiUtils.nameVideo = memo
                viewModel.uploadToServer(requireContext())
            }
        }
        view.findViewById<ImageView>(R.id.icClose).setOnClickListener {
            // Without this, the date would stay in linkDirectory after going back to the previous
            // folder.
            if (mCurrent != 0) viewModel.linkDirectory.removeAt(viewModel.linkDirectory.size - 1)
            activity?.onBackPressed()
        }
        viewModel.processUpload.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    hideProgress(activity as BaseActivity)
                    Toast.makeText(requireContext(), R.string.upload_success, Toast.LENGTH_SHORT).show()
                    activity?.finish()
                }
                Status.LOADING -> showProgress(activity as BaseActivity)
                Status.ERROR -> {
                    hideProgress(activity as BaseActivity)
                    Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * The date is this screen's one part of the path; picking another date replaces it.
     */
    private fun checkLink(date: String) {
        // With the path [A, B], a first date d1 gives [A, B, d1]; a second date d2 then replaces
        // d1 and gives [A, B, d2].
        if (mCurrent != 0) viewModel.linkDirectory.removeAt(viewModel.linkDirectory.size - 1)
        viewModel.linkDirectory.add(date)
        mCurrent = 1
    }
}
