/*
 * Serializable point; only x and y, both defaulting to 10, count in equals and copy.
 */
package com.bravevel.video.model

import java.io.Serializable

data class Position(
    var x : Float? = 10F,
    var y : Float? = 10F
) : Serializable {
    var strX : String? = null
    var strY : String? = null
    var left = 0f
    var top = 0f
}
