/*
 * Lets the user walk a directory tree one level per fragment and then upload to a chosen leaf
 * entry. Each instance shows one level: the root instance clears the shared path in the
 * activity-scoped EditorViewModel and loads top-level entries through getDir and outPutGetDir,
 * while deeper instances list their own dir's subLevel. Tapping an entry with children stacks a
 * new instance into frEditor, and tapping a leaf appends it to viewModel.dirDirectory and opens
 * the upload dialog. That list is a breadcrumb shared by all instances: each instance adds its dir
 * when its view is created and takes it back out in onDestroy. Upload state arrives through
 * processUpload, which drives the progress indicator and finishes the activity on success.
 */
package com.bravevel.video.view.upload

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravevel.video.R
import com.bravevel.video.base.BaseActivity
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.ffmpeg.OptiUtils
import com.bravevel.video.model.Dir
import com.bravevel.video.model.Status
import com.bravevel.video.utils.DialogUtils
import com.bravevel.video.view.editor.EditorViewModel

/**
 * The private constructor means instances come only from newInstance, so arguments are always set
 * when onViewCreated reads them.
 */
class ChooseDirFragment private constructor() : BaseFragment() {
    private val viewModel: EditorViewModel by activityViewModels()
    lateinit var adapter: DirAdapter
    /**
     * Null for the root instance; otherwise the entry whose children this level lists.
     */
    var dir: Dir? = null

    var isRoot = false

    companion object {
        /**
         * The "isRoot" and "dir" keys written here are the ones onViewCreated reads back.
         */
        fun newInstance(isRoot: Boolean = false, dir: Dir? = null): ChooseDirFragment {
            val fragment = ChooseDirFragment()
            val bundle = Bundle()
            bundle.putBoolean("isRoot", isRoot)
            bundle.putParcelable("dir", dir)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_choose_dir, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isRoot = arguments?.getBoolean("isRoot", false)!!


        dir = arguments?.getParcelable("dir")
        dir?.let {
            // onViewCreated can run again for the same instance when its view is recreated, and
            // this check keeps the path from gaining a duplicate entry.
            if (!viewModel.dirDirectory.contains(it))
                viewModel.dirDirectory.add(it)
        }
        adapter = DirAdapter(arrayListOf(), onClickItem = {
            // A leaf picked earlier from this level is still last in the shared path, so it is
            // dropped first and only the entry tapped now follows this directory (the root has
            // none).
            if ((dir?.let { viewModel.dirDirectory.indexOf(it) } ?: -1) < viewModel.dirDirectory.lastIndex) {
                // For example, with path [A, x] at level A, indexOf(A) is 0 and lastIndex is 1, so
                // x is removed before the new pick is added.
                viewModel.dirDirectory.removeAt(viewModel.dirDirectory.lastIndex)
            }
            if (it.subLevel == null) {
                viewModel.dirDirectory.add(it)
                showDialogUpload()
            } else {
                // Entries with children get a new non-root instance built from the tapped entry,
                // placed in the frEditor container.
                addFragment2(
                    requireActivity() as BaseActivity,
                    requireActivity().supportFragmentManager,
                    newInstance(isRoot = false, dir = it),
                    R.id.frEditor
                )
            }

        })

        requireView().findViewById<RecyclerView>(R.id.rcvDir).layoutManager =
            LinearLayoutManager(requireContext()).apply {
                orientation = LinearLayoutManager.VERTICAL
            }

        requireView().findViewById<RecyclerView>(R.id.rcvDir).adapter = adapter

        // On success the host activity is finished, which ends the whole chooser.
        viewModel.processUpload.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    hideProgress(activity as BaseActivity)
                    Toast.makeText(
                        requireContext(),
                        resources.getString(R.string.upload_success),
                        Toast.LENGTH_SHORT
                    ).show()
                    activity?.finish()
                }
                Status.LOADING -> {
                    showProgress(activity as BaseActivity)
                }
                Status.ERROR -> {
                    hideProgress(activity as BaseActivity)
                    Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
                }
            }
        })

        if (isRoot) {
            // Opening the root resets the breadcrumb, so a path left in the activity-scoped view
            // model from an earlier walk is discarded.
            viewModel.dirDirectory.clear()
            viewModel.outPutGetDir.observe(viewLifecycleOwner, Observer {
                when (it.status) {
                    Status.SUCCESS -> {
                        Log.d("data", "${it.data?.size}")
                        it.data?.let { dirs -> adapter.setData(dirs) }
                        hideProgress(activity as BaseActivity)
                    }
                    Status.LOADING -> {
                        showProgress(activity as BaseActivity)
                    }
                    Status.ERROR -> {
                        hideProgress(activity as BaseActivity)
                        Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
                    }
                }
            })
            // The observer above is attached before this call, so its progress and result reach
            // the list.
            viewModel.getDir()
        } else
            dir?.subLevel?.let { adapter.setData(it) }

    }

    /**
     * The dialog gets the current path; its callback stores the returned list, builds the video
     * name from the typed memo plus getMemo, e.g. "clip" and "3;9" give "clip%metadata=3;9", then
     * starts the upload reported through processUpload.
     */
    private fun showDialogUpload() {
        DialogUtils.showDialogBTN2(context, viewModel.dirDirectory, callback = { list, memo ->
            viewModel.directoty = list
            OptiUtils.nameVideo = memo + getMemo()
            viewModel.uploadToServer(requireContext())
        })
    }

    // The "%metadata=starts;ends" suffix, times in seconds: the marks' memo, when there is one
    private fun getMemo(): String = viewModel.memo.let { if (it.isEmpty()) "" else "%metadata=$it" }

    /**
     * Undoes this level's part of the path: with [A, B, x] and B destroyed, indexOf(B) is 1 and
     * lastIndex is 2, so the leaf x goes first, then B, leaving [A].
     */
    override fun onDestroy() {
        dir?.let {
            if (viewModel.dirDirectory.indexOf(it) < viewModel.dirDirectory.lastIndex) {
                viewModel.dirDirectory.removeAt(viewModel.dirDirectory.lastIndex)
            }
            viewModel.dirDirectory.remove(it)
        }
        super.onDestroy()
    }
}
