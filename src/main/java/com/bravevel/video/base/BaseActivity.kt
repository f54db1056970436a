/*
 * Gives activities one shared blocking progress dialog, an IO coroutine scope and helpers for
 * fragment transactions. showProgress builds the dialog lazily and reuses it until hideDialog
 * dismisses it and drops the reference, so the next call builds a new one. addFragment replaces
 * the container's fragment and addFragment2 adds on top of it, both with slide animations and a
 * back-stack entry. addFragmentNoAnim replaces with neither.
 */
package com.bravevel.video.base

import android.app.ProgressDialog

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.bravevel.video.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class BaseActivity : AppCompatActivity() {

    private var dialog: ProgressDialog? = null

    private val viewModelJob = Job()
    /**
     * Coroutines launched here run on the IO dispatcher as children of viewModelJob.
     */
    val ioScope = CoroutineScope(Dispatchers.IO + viewModelJob)

    override fun onDestroy() {
        super.onDestroy()
        dialog = null
    }

    fun showProgress() {

        // A dialog still held from an earlier showProgress is shown again rather than rebuilt.
        if (dialog == null) {
            dialog = ProgressDialog(this@BaseActivity)
        }

        dialog?.apply {
            setMessage(resources.getString(R.string.loading))
            setCancelable(false)
            show()
        }
    }

    fun hideDialog() {
        dialog?.dismiss()
        dialog = null
    }

    override fun onResume() {
        super.onResume()
    }

    fun loadFFmpeg() {
    }

    fun addFragment(manager: FragmentManager, fragment: BaseFragment, frameId: Int) {
        val transaction = manager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_right,
            R.anim.slide_out_right,
            0,
            R.anim.slide_out_left
        )
        // The back-stack entry is named by the fragment's tag, which is null unless the fragment
        // was added with a tag before.
        transaction.addToBackStack(fragment.tag)
        transaction.replace(frameId, fragment).commit()
    }

    fun addFragment2(manager: FragmentManager, fragment: BaseFragment, frameId: Int) {
        val transaction = manager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_right,
            R.anim.slide_out_right,
            0,
            R.anim.slide_out_left
        )
        transaction.addToBackStack(fragment.tag)
        // Fragments already in frameId stay in place beneath the new one.
        transaction.add(frameId, fragment).commit()
    }

    fun addFragmentNoAnim(manager: FragmentManager, fragment: Fragment, frameId: Int) {
        val transaction = manager.beginTransaction()
        transaction.replace(frameId, fragment).commit()
    }
}
