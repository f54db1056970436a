/*
 * Three media-pick modes; type is not a property, so it isn't kept.
 */
package com.bravevel.video.model

enum class TypePickMedia(type : Int) {
    PICK_MEDIA(0), INSERT_TO_SLIDE_NORMAL(1), INSERT_TO_SLIDE_BLANK(2)
}
