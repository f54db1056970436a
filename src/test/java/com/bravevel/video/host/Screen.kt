/*
 * Reads a screen the way a user sees it. texts walks the view tree depth first, in child order,
 * drops any branch that is not shown, and collects the text of each field and label. findText
 * searches the same tree for the first TextView whose text matches exactly. shot draws the
 * window's decor view into a bitmap and writes it out as a PNG.
 */
package com.bravevel.video.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File

/** What a user sees of a screen: its shown texts, and a picture of it. */
object Screen {
    fun texts(root: View): List<String> {
        if (!root.isShown) return emptyList()
        // An EditText shows as its text in brackets, or as its hint when the text is empty, so
        // even an empty field appears. Labels that are blank are left out.
        return when (root) {
            is EditText -> listOf("[${root.text.ifEmpty { root.hint ?: "" }}]")
            is TextView -> listOfNotNull(root.text?.toString()?.takeIf { it.isNotBlank() })
            is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
            else -> emptyList()
        }
    }

    /**
     * Unlike texts, this also matches hidden views. Because EditText is a TextView, a field whose
     * text matches is found too.
     */
    fun findText(root: View, text: String): TextView? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
        else -> null
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    fun shot(activity: Activity, file: File) {
        val view = activity.window.decorView
        // The decor view must already have been laid out: a width or height of zero makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
