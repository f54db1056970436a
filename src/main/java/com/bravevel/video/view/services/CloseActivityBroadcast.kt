/*
 * Holds the activity it finishes and ignores every other action. Registering and unregistering the
 * receiver is left to whoever creates it.
 */
package com.bravevel.video.view.services

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bravevel.video.utils.Constant

/**
 * Finishes its activity when a later screen broadcasts Constant.ACTION_CLOSE_ACTIVITY.
 */
class CloseActivityBroadcast(private val activity: Activity) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Constant.ACTION_CLOSE_ACTIVITY) activity.finish()
    }
}
