/*
 * Kinds of Gallery entry; compareTo places DATE entries before other entries with the same date.
 */
package com.bravevel.video.model

enum class GalleryType {
    IMAGES,
    VIDEOS,
    DATE,
    TRANSITION,
    BLANK,
    AUDIO
}
