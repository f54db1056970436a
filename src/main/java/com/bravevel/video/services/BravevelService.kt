/*
 * Declares the backend calls as Retrofit suspend functions. RetrofitFactory builds the
 * implementation, which resolves these paths against its base URL and adds the bearer header.
 */
package com.bravevel.video.services

import com.bravevel.video.model.ResponseDir
import com.bravevel.video.model.UploadRequest
import com.bravevel.video.model.User
import com.bravevel.video.utils.Config
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface BravevelService {
    /**
     * Sends the memo and the file as multipart parts, with the target directory as a URL query
     * parameter.
     */
    @Multipart
    @POST(Config.URL_UPLOAD_VIDEO)
    suspend fun uploadVideo(
        @Part("memo") requestBody: RequestBody,
        @Part file: MultipartBody.Part,
        @Query("directory") directory: String
    ): Response<UploadRequest>

    /**
     * The user is serialized to a JSON body by the Gson converter.
     */
    @POST(Config.URL_LOGIN)
    suspend fun login(@Body user: User): Response<User>

    @GET(Config.URL_GET_DIR)
    suspend fun getDir(): Response<ResponseDir>
}
