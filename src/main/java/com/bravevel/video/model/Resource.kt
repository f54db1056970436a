/*
 * Pairs a result with a status: success carries data, error a message, and loading neither, so
 * read status first.
 */
package com.bravevel.video.model

data class Resource<T>(
    val status: Status,
    val data: T?,
    val message: String?
){
    companion object{
        fun <T> success(data : T) : Resource<T> = Resource(Status.SUCCESS, data, null)

        fun <T> error(errMessage : String?) : Resource<T> = Resource(Status.ERROR, null, errMessage)

        fun <T> loading() : Resource<T> = Resource(Status.LOADING, null, null)
    }
}
