/*
 * Full-screen, non-cancelable dialog that reads a new project name, passes it to
 * IRenameProject.onRename and then dismisses. Cancel dismisses without calling the listener.
 */
package com.bravevel.video.view.custom

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.EditText

import com.bravevel.video.R

class RenameProjectDialog(
    context: Context,
    private val listener: IRenameProject
) : Dialog(context) {

    init {
        setCancelable(false)
        setContentView(R.layout.dialog_rename_project)
        window?.setLayout(MATCH_PARENT, MATCH_PARENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        initViews()
    }

    private fun initViews() {
        findViewById<Button>(R.id.tvCancelRename)?.setOnClickListener {
            dismiss()
        }

        findViewById<Button>(R.id.tvRename)?.setOnClickListener {
            // Empty text keeps the dialog open and calls nothing. Text made only of spaces is not
            // empty, so it passes through unchanged as the new name.
            if (findViewById<EditText>(R.id.etRename).text.isNullOrEmpty()) {
                return@setOnClickListener
            } else {
                listener.onRename(findViewById<EditText>(R.id.etRename).text.toString())
                dismiss()
            }
        }
    }

    interface IRenameProject {
        fun onRename(newName: String)
    }
}
