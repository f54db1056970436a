/*
 * Opens the database for subclasses and wraps Retrofit calls so that failures come back as
 * Result.Error instead of escaping as exceptions.
 */
package com.bravevel.video.base

import android.app.Application
import android.util.Log

import com.bravevel.video.database.BravevelDatabase
import com.bravevel.video.services.Result

import retrofit2.Response

open class BaseRepository(application: Application) {

    var db: BravevelDatabase?

    init {
        db = BravevelDatabase.getDatabase(application)
    }

    suspend fun <T : Any> safeApiCall(
        call: suspend () -> Response<T>,
        errorMessage: String
    ): Result<T> =
        try {
            val response = call.invoke()
            Log.d("res",response.body().toString())
            // A successful response with a null body makes !! throw, and the catch below turns
            // that into Result.Error.
            if (response.isSuccessful) Result.Success(response.body()!!) else {
                // the error body can only be read once
                val errorText = response.errorBody()?.string()
                Result.Error(
                    if (errorText.isNullOrEmpty()) errorMessage else errorText
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Uses errorMessage when the exception carries no message.
            Result.Error(e.message ?: errorMessage)
        }
}
