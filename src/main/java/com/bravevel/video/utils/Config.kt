package com.bravevel.video.utils

object Config {
    /**
     * Has no path segment, so slash-led and relative endpoint paths resolve the same.
     */
    const val BASE_URL = "https://api-dev.app-backend.example"
    const val URL_UPLOAD_VIDEO = "/api/upload/editor-app"
    const val URL_LOGIN = "api/auth/loginVideoEditor"
    const val URL_GET_DIR = "/api/editor-app/dir-folder"
}
