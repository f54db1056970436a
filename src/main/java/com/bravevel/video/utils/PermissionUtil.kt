/*
 * Checks and requests runtime permissions. A list checked with checkPermissions is typically then
 * passed to requestPermissions.
 */
package com.bravevel.video.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

object PermissionUtil {
    val permissionsStorage = listOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Returns true only when every permission is granted. An empty list also returns true.
     */
    fun checkPermissions(context: Context, permissions: List<String>): Boolean {
        return permissions.all {
            ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * The outcome arrives asynchronously in the activity's permission result callback, tagged with
     * requestCode, for example Constant.REQUEST_CODE_READ_STORAGE (122).
     */
    fun requestPermissions(activity: Activity, requestCode: Int, permissions: List<String>) {
        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), requestCode)

    }
}
