/*
 * Wraps two calls to the remote API service for the video editor, passing each through the base
 * repository's safeApiCall with its own error message and returning a Result of the response
 * model; one uploads a video, the other fetches directory data.
 */
package com.bravevel.video.view.editor

import android.app.Application

import com.bravevel.video.base.BaseRepository
import com.bravevel.video.model.ResponseDir
import com.bravevel.video.model.UploadRequest
import com.bravevel.video.services.Result
import com.bravevel.video.services.RetrofitFactory

import okhttp3.MultipartBody
import okhttp3.RequestBody

class EditorRepository(application: Application) : BaseRepository(application) {

    /**
     * The description and file parts are built by the caller and passed unchanged to the service
     * together with the target directory name.
     */
    suspend fun uploadVideo(description: RequestBody, file: MultipartBody.Part, directory: String): Result<UploadRequest> = safeApiCall(
        call = {
            RetrofitFactory.apiService.uploadVideo(description, file, directory)
        },
        errorMessage = "Cannot Upload Video!"
    )

    suspend fun getDir(): Result<ResponseDir> = safeApiCall(
        call = {
            RetrofitFactory.apiService.getDir()
        },
        errorMessage = "Cannot Get Dir!"
    )
}
