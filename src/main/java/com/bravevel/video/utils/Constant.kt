/*
 * Shared keys, file suffixes and request codes, so that senders and receivers of intents, results
 * and preferences match.
 */
package com.bravevel.video.utils

object Constant {
    const val VIDEO_FORMAT = ".mp4"
    const val VIDEO_MOV_FORMAT = ".mov"
    const val AUDIO_FORMAT = ".aac"
    const val GALLERY = "GALLERY"
    const val ACTION_CLOSE_ACTIVITY = "com.bravevel.closeactivity"
    /**
     * The request codes run consecutively from 122 to 129 and are distinct. This lets one activity
     * result handler tell each flow apart by its code.
     */
    const val REQUEST_CODE_READ_STORAGE = 122
    const val REQUEST_CODE_ADD_MORE_GALLERY = 123
    const val REQUEST_EDIT_VIDEO_DETAIL = 124
    const val REQUEST_ADD_MORE_IMAGE_TO_BLANK = 125
    const val REQUEST_ADD_AUDIO = 126
    const val REQUEST_EDT_SETTING_PROJECT = 127
    const val REQUEST_SPLIT_VIDEO = 128
    const val REQUEST_ADD_MORE_IMAGE_TO_VIDEO = 129
    const val TYPE_PICK_MEDIA = "TYPE_PICK_MEDIA"
    const val PROJECT_VIDEO = "PROJECT_VIDEO"
    const val GALLERY_LIST_SPLIT = "GALLERY_LIST_SPLIT"
    const val LIST_ADD_MORE = "LIST_ADD_MORE"
    const val APP_FOLDER = "Bravevel Video Editor"
    /**
     * This names the preferences store, and ACCESS_TOKEN below is the key that RetrofitFactory's
     * interceptor reads the bearer token from.
     */
    const val SHARE_PREF_NAME = "BRAVEVEL_DB"
    const val USER = "user"
    const val ACCESS_TOKEN = "ACCESS_TOKEN"
    const val VERSION_DB = 1
}
