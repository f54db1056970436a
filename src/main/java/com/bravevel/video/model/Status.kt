/*
 * The three states a Resource can report: success, error or loading.
 */
package com.bravevel.video.model

enum class Status {
    SUCCESS, ERROR, LOADING
}
