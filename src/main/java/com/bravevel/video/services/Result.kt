/*
 * Holds either a non-null success value or an error message.
 */
package com.bravevel.video.services

sealed class Result<out T: Any> {
    data class Success<out T: Any>(val data: T) : Result<T>()
    data class Error(val exception: String) : Result<Nothing>()
}
