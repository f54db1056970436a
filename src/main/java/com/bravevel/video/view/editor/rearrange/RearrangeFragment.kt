/*
 * Edits a copy of the project's clip list held in the adapter, so dragging changes nothing in the
 * view model until Done. Done writes the copy back and sets projectVideo to itself, so its
 * observers hear the new order.
 */
package com.bravevel.video.view.editor.rearrange

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bravevel.video.R
import com.bravevel.video.base.BaseFragment
import com.bravevel.video.view.editor.EditorViewModel
import com.bravevel.video.view.editor.adapter.RearrangeAdapter

/**
 * Shows the project's clips in a grid, where the user long-presses a clip and drags it to another
 * place. Done gives the project that order; close keeps the old one.
 */
class RearrangeFragment : BaseFragment() {
    private val viewModel: EditorViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rearrange, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assumes projectVideo already holds a project when this screen opens.
        val adapter = RearrangeAdapter(ArrayList(viewModel.projectVideo.value!!.galleries))
        val rvRearrange = view.findViewById<RecyclerView>(R.id.rvRearrange)
        rvRearrange.adapter = adapter
        // Drags may go in all four directions because the clips lie in a grid. The swipe
        // directions are 0, so onSwiped is never called.
        val dragDirs = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(dragDirs, 0) {
            override fun onMove(recyclerView: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                // Each move shifts one slot: from 3 to 2 removes the clip at 3 and inserts it at
                // 2, keeping the list in step with the grid.
                adapter.listGallery.add(to.adapterPosition, adapter.listGallery.removeAt(from.adapterPosition))
                adapter.notifyItemMoved(from.adapterPosition, to.adapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // renumber the tiles once the drag ends
                adapter.notifyDataSetChanged()
            }
        }).attachToRecyclerView(rvRearrange)

        view.findViewById<ImageView>(R.id.icClose).setOnClickListener { activity?.onBackPressed() }
        view.findViewById<ImageView>(R.id.icDone).setOnClickListener {
            viewModel.projectVideo.value!!.galleries = adapter.listGallery
            // Setting the same object again is what notifies observers; changing galleries alone
            // would not.
            viewModel.projectVideo.value = viewModel.projectVideo.value
            activity?.onBackPressed()
        }
    }
}
