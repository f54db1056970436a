package com.bravevel.video.utils

object Config {
    /**
     * Has no path segment, so slash-led and relative endpoint paths resolve the same.
     */
    const val BASE_URL = "https://api-dev.app-backend.example"
    /**
     * The Java system property that, when set, points the app at another server instead of
     * BASE_URL, e.g. -Dbravevel.server=http://127.0.0.1:8090/ for the stand-in on this machine.
     */
    const val SERVER_PROPERTY = "bravevel.server"
    const val URL_UPLOAD_VIDEO = "/api/upload/editor-app"
    const val URL_LOGIN = "api/auth/loginVideoEditor"
    const val URL_GET_DIR = "/api/editor-app/dir-folder"
}
