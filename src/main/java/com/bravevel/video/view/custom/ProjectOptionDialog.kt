/*
 * Full-screen dialog with delete and rename actions for a project, which reports the choice
 * through IProjectOption. Delete calls the listener and then dismisses. Rename dismisses first,
 * then after a 300 ms delay opens a RenameProjectDialog whose entered name goes on to
 * onRenameProject. The type value decides whether the rename row is shown at all.
 */
package com.bravevel.video.view.custom

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.TextView

import com.bravevel.video.R

class ProjectOptionDialog(
    val type: Int,
    context: Context,
    private val listener: IProjectOption
) : Dialog(context) {

    init {
        // Back press and outside touches do not close it, so only the buttons in the layout
        // dismiss it.
        setCancelable(false)
        setContentView(R.layout.dialog_project_options)
        // The window fills the screen and has a transparent background, so the layout's own views
        // are all that is drawn.
        window?.setLayout(MATCH_PARENT, MATCH_PARENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        initViews()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tvCancelProjectOptions)?.setOnClickListener { dismiss() }

        findViewById<LinearLayout>(R.id.tvDeleteProject)?.setOnClickListener {
            listener.onDelete()
            dismiss()
        }

        // renaming is only offered for type 0
        if (type == 0) {
            findViewById<LinearLayout>(R.id.tvRenameProject)?.visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.tvRenameProject)?.visibility = View.GONE
        }

        findViewById<LinearLayout>(R.id.tvRenameProject).setOnClickListener {
            dismiss()
            // The delay gives this dialog time to finish dismissing before the rename dialog
            // appears. Handler() with no arguments posts to the looper of the thread that runs the
            // click.
            Handler().postDelayed( {
                RenameProjectDialog(context, object : RenameProjectDialog.IRenameProject{
                    override fun onRename(newName: String) {
                        listener.onRenameProject(newName)
                    }
                }).show()
            }, 300)
        }
    }

    interface IProjectOption {
        fun onDelete()
        fun onRenameProject(newName: String)
    }
}
