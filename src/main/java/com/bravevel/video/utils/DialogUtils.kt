/*
 * Shows a non-cancelable rename dialog that reports a slash-joined path plus the typed text. The
 * two methods differ only in whether the path segments are strings or Dir keys. Cancel just
 * dismisses the dialog, and the callback runs only on the rename button.
 */
package com.bravevel.video.utils

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.bravevel.video.R
import com.bravevel.video.model.Dir

object DialogUtils {
    var dialog: AlertDialog? = null

    /**
     * Segments are joined with a leading slash on each. For example, ["a","b"] gives "/a/b", and
     * an empty list gives "".
     */
    fun showDialogBTN(context: Context?, arrayList: ArrayList<String>, callback: ((String, String) -> Unit)? = null) {
        // A null context makes this non-null cast throw, so callers must pass a live context.
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.dialog_rename_project, null)
        // Because the dialog is not cancelable, back and outside taps do not close it, and only
        // the two buttons do.
        val dialog = AlertDialog.Builder(context).setCancelable(false).setView(view).show()
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvCancelRename = view?.findViewById<Button>(R.id.tvCancelRename)
        val tvRename = view?.findViewById<Button>(R.id.tvRename)
        val textView = view?.findViewById<EditText>(R.id.etRename)
        tvCancelRename?.setOnClickListener {
            dialog.dismiss()
        }
        tvRename?.setOnClickListener {
            // The text is read at click time, so it reflects the final edit.
            val textRename = textView?.text.toString()
            var path = ""
            arrayList.forEach {
                path = "$path/$it"
            }
            // The dialog is dismissed before the callback runs, so the callback cannot observe an
            // open dialog.
            dialog.dismiss()
            callback?.invoke(path, textRename)
        }
    }

    /**
     * Works the same as showDialogBTN, but each segment is taken from Dir.key.
     */
    fun showDialogBTN2(context: Context?, arrayList: ArrayList<Dir>, callback: ((String, String) -> Unit)? = null) {
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.dialog_rename_project, null)
        val dialog = AlertDialog.Builder(context).setCancelable(false).setView(view).show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvCancelRename = view?.findViewById<Button>(R.id.tvCancelRename)
        val tvRename = view?.findViewById<Button>(R.id.tvRename)
        val textView = view?.findViewById<EditText>(R.id.etRename)
        tvCancelRename?.setOnClickListener {
            dialog.dismiss()
        }
        tvRename?.setOnClickListener {
            val textRename = textView?.text.toString()
            var path = ""
            arrayList.forEach {
                // For example, Dirs with keys "x" and "y" give "/x/y".
                path = "$path/${it.key}"
            }
            dialog.dismiss()
            callback?.invoke(path, textRename)
        }
    }
}
