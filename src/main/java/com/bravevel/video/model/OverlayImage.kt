/*
 * Holds an overlay image's file path, placement, pixel size and added flag.
 */
package com.bravevel.video.model

data class OverlayImage(
    var id: Int? = null,
    var filePath: String? = null,
    var position: Position? = null,
    var hasAdded : Boolean = false,
    var imageWidth : Int,
    var imageHeight : Int
)
