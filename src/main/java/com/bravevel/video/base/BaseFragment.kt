/*
 * Lets fragments reach the host BaseActivity's transaction and progress helpers by passing the
 * activity in, and gives each fragment its own IO coroutine scope.
 */
package com.bravevel.video.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

open class BaseFragment : Fragment() {

    private val viewModelJob = Job()
    val ioScope = CoroutineScope(Dispatchers.IO + viewModelJob)

    fun addFragment(activity: BaseActivity, manager: FragmentManager, fragment: BaseFragment, frameId: Int) {
        activity.addFragment(manager, fragment, frameId)
    }

    fun addFragment2(activity: BaseActivity, manager: FragmentManager, fragment: BaseFragment, frameId: Int) {
        activity.addFragment2(manager, fragment, frameId)
    }

    fun showProgress(activity: BaseActivity) {
        // The dialog belongs to the activity, so every fragment shows and hides that one instance.
        activity.showProgress()
    }

    fun hideProgress(activity: BaseActivity) {
        activity.hideDialog()
    }
}
