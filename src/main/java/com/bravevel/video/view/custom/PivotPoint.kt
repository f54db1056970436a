/*
 * Nine anchor positions, each pairing a horizontal side with a vertical one.
 */
package com.bravevel.video.view.custom

enum class PivotPoint {
    LEFT_TOP,
    LEFT_CENTER,
    LEFT_BOTTOM,
    CENTER_TOP,
    CENTER,
    CENTER_BOTTOM,
    RIGHT_TOP,
    RIGHT_CENTER,
    RIGHT_BOTTOM
}
