/*
 * Serializable text overlay content and style; defaults are opacity 100, colour string "ffffff"
 * and size 20.
 */
package com.bravevel.video.model

import java.io.Serializable

data class DecorationText(
    var id: Int? = null, var typeFace: Int = 0, var opacity: Int = 100, var colorCode: String = "ffffff", var textSize: Float = 20f,
    var text: String? = null, var fontPath: String? = null, var position: Position? = null
) :Serializable
